/*
 * Backs a paywall screen's Compose state. Each offer lookup asks UserSubStatus's native
 * monetization for the offer of a given OfferPeriod. The chosen offer and the free-trial toggle
 * live in one PaywallStatus, which is replaced by a copy on every change. setActiveOffer must
 * succeed before getSelectedOffer can return anything, and the toggle decides whether that result
 * is the trial or the base offer. The text helpers map a period to resource strings, and UNKNOWN
 * maps to an empty string.
 */
package com.quanorex.SMFlowsAndroid.monetization.dialog

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.ProductDetails
import com.quanorex.SMFlowsAndroid.R
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.monetization.model.NativePaywallConfig
import com.quanorex.SMFlowsAndroid.monetization.model.PaywallProduct
import java.util.Locale

class NativePaywallViewmodel: ViewModel() {

    /**
     * Backed by mutableStateOf, so assigning a new copy makes composables that read it recompose;
     * mutating fields in place is not possible because PaywallStatus is immutable.
     */
    var status by mutableStateOf(PaywallStatus())

    fun setActiveOffer(period: OfferPeriod) {
        val monetization = UserSubStatus.getInstance().nativeMonetization()
        val offer = monetization.getPaywallOfferForPeriod(period)
        // If no offer exists for the period, the status is left untouched and any earlier
        // selection stays active.
        offer?.let {
            status = status.copy(selectedOffer = offer)
        }
    }

    fun getOfferText(context: Context, period: OfferPeriod) : String {
        val res =  when(period) {
            OfferPeriod.UNKNOWN -> ""
            OfferPeriod.WEEK -> ContextCompat.getString(context, R.string.weekly_offer_title)
            OfferPeriod.YEAR -> ContextCompat.getString(context, R.string.yearly_offer_title)
        }
        // Uppercases only the first character with Locale.ROOT, for example "weekly" becomes
        // "Weekly"; an empty string stays empty.
        return res.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    fun isActiveOffer(period: OfferPeriod) : Boolean {
        // With no offer selected this is false for every period, including UNKNOWN.
        return status.selectedOffer?.offerPeriod == period
    }

    fun freeTrialForOfferAvailable(period: OfferPeriod): Boolean {
        val monetization = UserSubStatus.getInstance().nativeMonetization()
        val offer = monetization.getPaywallOfferForPeriod(period)
        return offer != null && offer.hasFreeTrial()
    }

    fun getPriceAndPeriod(context: Context, period: OfferPeriod) : String {
        val monetization = UserSubStatus.getInstance().nativeMonetization()
        val offer = monetization.getPaywallOfferForPeriod(period)
        // Joins the offer's formatted price with the period text, for example "4.99 / week"; with
        // no offer for the period the whole result is an empty string.
        return if (offer != null) {
            val periodTxt = getTextForPeriod(context, period)
            "${offer.formattedPrice()} / $periodTxt"
        } else {
            ""
        }
    }

    fun getTextForPeriod(context: Context, offerPeriod: OfferPeriod) : String {
        return when(offerPeriod) {
            OfferPeriod.UNKNOWN -> ""
            OfferPeriod.WEEK -> ContextCompat.getString(context, R.string.price_weekly_period)
            OfferPeriod.YEAR -> ContextCompat.getString(context, R.string.price_yearly_period)
        }
    }

    fun freeTrialEnabled() : Boolean {
        return status.freeTrialEnabled
    }

    fun freeTrialAvailable(): Boolean {
        return UserSubStatus.getInstance()
            .nativeMonetization()
            .freeTrialAvailable()
    }

    /**
     * Reads through currentStatus, which is just status, so each call flips the flag once on the
     * latest copy.
     */
    fun toggleFreeTrial() {
        status = currentStatus.copy(
            freeTrialEnabled = !currentStatus.freeTrialEnabled
        )
    }

    fun getFreeDaysText(context: Context, period: OfferPeriod) : String {
        val offer = UserSubStatus.getInstance()
            .nativeMonetization()
            .getPaywallOfferForPeriod(period)
            ?: return ""
        // Fills the string's placeholder with the offer's trial length in days; an absent offer
        // returns an empty string before this.
        return context.getString(R.string.free_for_days, offer.freeTrialPeriodDays())
    }


    private fun requestingFreeTrial() : Boolean {
        return currentStatus.freeTrialEnabled
    }


    /**
     * Chooses trialOffer when the toggle is on, otherwise baseOffer; returns null when
     * setActiveOffer has not stored an offer.
     */
    fun getSelectedOffer(): ProductDetails.SubscriptionOfferDetails? {
        return if (requestingFreeTrial()) {
            currentStatus.selectedOffer?.trialOffer
        } else {
            currentStatus.selectedOffer?.baseOffer
        }
    }

    // Getter per accedere allo stato corrente
    val currentStatus: PaywallStatus
        get() = status

    /**
     * Not cached: every read fetches the config again from the SmFlowManager singleton.
     */
    val config: NativePaywallConfig get() {
        return SmFlowManager.getInstance().nativePaywallConfig
    }

}
