/*
 * Defines the contract for a subscription backend. It covers setup through init,
 * afterInitCompleted and initWasSuccess, and status tracking through SubStatus and ProReason. It
 * also covers feature gating for a PlacementCheckAction, either suspending (live) or immediate
 * (offline), and launching a purchase flow.
 */
package com.quanorex.SMFlowsAndroid.monetization.interfaces

import androidx.fragment.app.FragmentManager
import com.quanorex.SMFlowsAndroid.model.initstatus.ProReason
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationInitData
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction
import com.dornetia.sdk.paywall.presentation.CustomCallback
import com.dornetia.sdk.paywall.presentation.CustomCallbackResult

/**
 * Questa interfaccia fornisce metodi e proprietà per gestire gli abbonamenti
 */
interface MonetizationInterface {
    suspend fun afterInitCompleted() : String
    fun init(data: MonetizationInitData)
    fun updateSubscriptionStatus(value: SubStatus, reason: ProReason)
    fun handleEvent(event: MonetizationEventWrapper)
    fun initWasSuccess() : Boolean

    fun subscriptionStatus(): SubStatus
    /**
     * Suspends, unlike checkFeatureBlockedOffline, which answers at once from what is already
     * known.
     */
    suspend fun checkFeatureBlockedLive(dornetiaAction: PlacementCheckAction): Boolean
    fun checkFeatureBlockedOffline(dornetiaAction: PlacementCheckAction) : Boolean
    /**
     * Every argument past the first two has a default. onDone receives a Boolean and defaults to a
     * no-op, and customCallback is an optional suspending handler that turns a CustomCallback into
     * a CustomCallbackResult.
     */
    fun launchPurchaseFlow(
        supportFragmentManager: FragmentManager?,
        dornetiaAction: PlacementCheckAction?,
        onDone:  (Boolean) -> Unit = {},
        shouldCallOnDismiss: Boolean  = false,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)? = null,
    )
    fun initAllPlacements(placements:  List<PlacementCheckAction>)
    fun callbackOnPaywallDismiss()
}
