package com.quanorex.SMFlowsAndroid.monetization.model

import com.android.billingclient.api.ProductDetails
import com.quanorex.SMFlowsAndroid.monetization.dialog.OfferPeriod
import java.util.Currency

data class PaywallProduct(
    val baseOffer: ProductDetails.SubscriptionOfferDetails,
    val trialOffer: ProductDetails.SubscriptionOfferDetails? = null,
    val offerPeriod: OfferPeriod,
) {
    val freeTrial get() = trialOffer
    fun hasFreeTrial(): Boolean {
        return freeTrial != null
    }

    fun formattedPrice(): String {
        // Reads only the first pricing phase; throws NoSuchElementException if the base offer has
        // no phases.
        return baseOffer.pricingPhases.pricingPhaseList.first().formattedPrice
    }

    /// Returns the formatted free trial price
    /// If the formatted price includes at least one digit character, it is the price
    /// Otherwise, we return 0 with the currency symbol
    fun formattedTrialPrice(): String {
        val price = this.trialOffer?.pricingPhases?.pricingPhaseList?.first()?.formattedPrice ?: ""
        // A free phase may be formatted without digits (for example a word like "Free"), so only a
        // digit-bearing string is returned as-is.
        if (price.any{it.isDigit()}) return price
        val currencyCode = this.trialOffer?.pricingPhases?.pricingPhaseList?.first()?.priceCurrencyCode ?: ""
        val currencySymbol = if (currencyCode.isNotEmpty()) {
            Currency.getInstance(currencyCode).symbol
        } else {
            ""
        }
        // Symbol goes after the amount, e.g. "EUR" gives "0.00€"; with no trial or no currency
        // code the result is "0.00".
        return "0.00$currencySymbol";
    }

    fun hasNoOfferPeriod(): Boolean {
        return offerPeriod == OfferPeriod.UNKNOWN
    }

    /*
    Returns the free trial period in days
     */
    fun freeTrialPeriodDays(): String {
        if (!hasFreeTrial()) return "--"
        val offer = trialOffer ?: return "--"
        val phases = offer.pricingPhases.pricingPhaseList
        // prefer the free phase, otherwise fall back to the first one
        val pricingPhase = phases.firstOrNull { it.priceAmountMicros == 0L } ?: phases.firstOrNull()
        val phaseDays = isoPeriodToDays(pricingPhase?.billingPeriod)
        return phaseDays?.toString() ?: "--"
    }

    /**
     * Parses single-unit ISO 8601 periods only, so "P1W" gives 7 and "P3M" gives 90; combined
     * forms like "P1M2D" give null. Months count as 30 days and years as 365.
     */
    private fun isoPeriodToDays(period: String?): Int? {
        if (period.isNullOrEmpty()) return null
        val regex = Regex("^P(\\d+)([DWMY])$")
        val match = regex.find(period) ?: return null
        val multiplier = match.groupValues[1].toIntOrNull() ?: return null
        return when (match.groupValues[2]) {
            "D" -> multiplier
            "W" -> multiplier * 7
            "M" -> multiplier * 30
            "Y" -> multiplier * 365
            else -> null
        }
    }
}
