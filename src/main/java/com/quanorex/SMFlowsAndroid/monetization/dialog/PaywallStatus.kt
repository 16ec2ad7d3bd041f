/*
 * An immutable snapshot of the paywall choice. By default it has no offer, the trial is off and
 * the period is WEEK, and it changes only through copy.
 */
package com.quanorex.SMFlowsAndroid.monetization.dialog

import com.quanorex.SMFlowsAndroid.monetization.model.PaywallProduct

data class PaywallStatus(
    val selectedOffer: PaywallProduct? = null,
    val freeTrialEnabled: Boolean = false,
    val selectedPeriod: OfferPeriod = OfferPeriod.WEEK
) {
    /**
     * True only once an offer has been stored.
     */
    fun hasSelectedOffer(): Boolean {
        return selectedOffer != null
    }
}
