/*
 * Kotlin extensions that sort Play Billing offers and results into simple flags or enums and turn
 * a placement check into a RemotePlacement.
 */
package com.quanorex.SMFlowsAndroid.monetization.utility

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.quanorex.SMFlowsAndroid.monetization.RemotePlacement
import com.quanorex.SMFlowsAndroid.monetization.dialog.OfferPeriod
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction

/**
 * Returns true only with at least two pricing phases and a first phase priced at zero micros; a
 * lone free phase returns false.
 */
internal fun ProductDetails.SubscriptionOfferDetails.isFreeTrial(): Boolean {
    pricingPhases.pricingPhaseList.let { phases ->
        return phases.size > 1 && phases.first().priceAmountMicros == 0L
    }
}

/**
 * Reads only the first phase's ISO 8601 period, so a trial offer reports the trial's length;
 * first() throws when the phase list is empty.
 */
internal val ProductDetails.SubscriptionOfferDetails.offerPeriod get() =
    when (pricingPhases.pricingPhaseList.first().billingPeriod) {
        "P1W" -> OfferPeriod.WEEK
        "P1Y" -> OfferPeriod.YEAR
        else -> OfferPeriod.UNKNOWN
    }

/**
 * Only the listed codes count as errors; OK, USER_CANCELED, ITEM_ALREADY_OWNED and any other code
 * return false.
 */
internal fun BillingResult.hasError() =
    when (responseCode) {
        BillingResponseCode.ERROR -> true
        BillingResponseCode.DEVELOPER_ERROR -> true
        BillingResponseCode.NETWORK_ERROR -> true
        BillingResponseCode.BILLING_UNAVAILABLE -> true
        BillingResponseCode.ITEM_UNAVAILABLE -> true
        BillingResponseCode.SERVICE_DISCONNECTED -> true
        BillingResponseCode.SERVICE_UNAVAILABLE -> true
        else -> false
    }

/**
 * count is -1 when no dynamic parameter should be checked or when it is null.
 */
fun PlacementCheckAction.toRemotePlacement(enabled: Boolean = true) =
    RemotePlacement(
        name = valueName,
        enabled = enabled,
        count = if (shouldCheckDynamicParam().not()) -1 else dynamicParameter?.value ?: -1
    )
