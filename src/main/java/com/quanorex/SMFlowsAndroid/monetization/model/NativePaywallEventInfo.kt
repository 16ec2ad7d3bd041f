/*
 * Carries one paywall event for reporting: its type, the paywall name and trigger, the chosen
 * subscription offer, an error message and the purchase. The derived properties read the offer and
 * the purchase from Google Play Billing, returning "UNK" when they are missing.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

data class NativePaywallEventInfo(
    val paywallEventType: PaywallEventType,
    val paywallName: String = "",
    val paywallTrigger: String = "",
    val product: ProductDetails.SubscriptionOfferDetails? = null,
    val errorMessage: String = "",
    val transaction: Purchase? = null
) {
    /**
     * Prefers the offer id, then the base plan id, skipping empty ones; e.g. offerId "" with
     * basePlanId "monthly" gives "monthly", and both absent gives "UNK".
     */
    val productId: String
        get() = product?.offerId
            ?.takeIf { it.isNotEmpty() }
            ?: product?.basePlanId
                ?.takeIf { it.isNotEmpty() }
            ?: "UNK"

    /**
     * Reads only the first pricing phase, the same one currency uses, so price and currency
     * describe one phase.
     */
    val price: String
        get() = product?.pricingPhases?.pricingPhaseList
            ?.first()?.formattedPrice
            ?: "UNK"

    val currency: String
        get() = product?.pricingPhases?.pricingPhaseList
            ?.first()?.priceCurrencyCode
            ?: "UNK"

    val transactionId: String
        get() = transaction?.orderId
            ?: "UNK"

    val purchaseToken: String
        get() = transaction?.purchaseToken
            ?: "UNK"

    companion object {
        /**
         * Restore events carry only their type, so every derived property reports "UNK".
         */
        fun forRestore(): NativePaywallEventInfo = NativePaywallEventInfo(
            paywallEventType = PaywallEventType.RESTORE
        )
    }
}
