/*
 * Bridges the app's monetization interface to the Dornetia paywall SDK: init configures the SDK,
 * ties it to the analytics user id and seeds a baseline subscription status, and the shared
 * instance then serves placement checks, purchase flows, SDK events and a review popup.
 * Subscription state lives in the SDK; subscriptionStatus() reads it and, as a side effect, pushes
 * a UserProStatus to the onSubscriptionUpdate callback that init stores. Placement checks either
 * query the SDK live or read a snapshot built by initAllPlacements when offline checks are
 * enabled. A purchase flow parks its completion in onPaywallClosedOrPurchaseCallback, which a
 * PaywallClose event fires and resets through callbackOnPaywallDismiss. Until init runs, the
 * stored callbacks are null, so their invocations are skipped.
 */
package com.quanorex.SMFlowsAndroid.monetization.implementations

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.analytics.KochavaUtility
import com.quanorex.SMFlowsAndroid.general.utils.PaywallTracker
import com.quanorex.SMFlowsAndroid.general.utils.DornetiaActivityProvider
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.ProReason
import com.quanorex.SMFlowsAndroid.monetization.RemoteConfigUtility
import com.quanorex.SMFlowsAndroid.monetization.RemoteTest
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.monetization.interfaces.MonetizationInterface
import com.quanorex.SMFlowsAndroid.monetization.interfaces.SubStatus
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationInitData
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.analytics.dornetia.DornetiaEvent
import com.dornetia.sdk.analytics.dornetia.DornetiaEventInfo
import com.dornetia.sdk.config.options.DornetiaOptions
import com.dornetia.sdk.delegate.DornetiaDelegate
import com.dornetia.sdk.identity.identify
import com.dornetia.sdk.logger.LogLevel
import com.dornetia.sdk.models.assignment.ConfirmedAssignment
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import com.dornetia.sdk.paywall.presentation.CustomCallback
import com.dornetia.sdk.paywall.presentation.CustomCallbackResult
import com.dornetia.sdk.paywall.presentation.PaywallCloseReason
import com.dornetia.sdk.paywall.presentation.PaywallPresentationHandler
import com.dornetia.sdk.paywall.presentation.get_presentation_result.getPresentationResult
import com.dornetia.sdk.paywall.presentation.get_presentation_result.getPresentationResultSync
import com.dornetia.sdk.paywall.presentation.register
import com.dornetia.sdk.paywall.presentation.result.PresentationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One shared instance implements the monetization interface and is also set as the SDK delegate in
 * init's completion, so SDK events arrive at handleDornetiaEvent on this object.
 */
class DornetiaUtility :
    MonetizationInterface,
    DornetiaDelegate {
    companion object {
        @JvmField val instance = DornetiaUtility()
        fun getInstance() = instance
    }

    /**
     * Set from data.dornetiaChecksOffline in init; chooses between the snapshot and a live query
     * in checkFeatureBlockedOffline and enables the dynamic-parameter scan in initAllPlacements.
     */
    private var usingOfflineDynamicCheck = false
    /**
     * Filled only by initAllPlacements and searched by checkFeatureBlockedOffline, which matches
     * entries on value.
     */
    private val offlinePlacements: MutableList<PlacementCheckAction> = mutableListOf()
    /**
     * Stays null until init, so status pushes made before init do nothing.
     */
    private var onSubscriptionUpdate: ((UserProStatus) -> Unit)? = null
    private var onRestoreDetectedCallback: (() -> Unit)? = null
    /**
     * Used only by afterInitCompleted to report the pro flag.
     */
    private var getUserProStatusCallback: (() -> Boolean)? = null
    /**
     * Replaced by launchPurchaseFlow when shouldCallOnDismiss is set, and reset to a no-op after
     * each dismiss, so one flow's handler is reported through this path at most once.
     */
    var onPaywallClosedOrPurchaseCallback: (Boolean) -> Unit = {}

    /**
     * True when Dornetia placement checks are running against the static offline paywall
     * snapshot ([initAllPlacements]) instead of querying the live SDK.
     */
    val isUsingOfflineChecks: Boolean get() = usingOfflineDynamicCheck

    // ==================== Analytics ====================

    private suspend fun processDornetiaAssignments(): List<ConfirmedAssignment> {
        // A failed or null result yields an empty list, so no segmentation events are sent and
        // afterInitCompleted returns an empty string.
        val confirmedAssignments = Dornetia.instance.confirmAllAssignments().getOrNull() ?: return emptyList()

        // Read the user's segmentation seed (numeric) from Dornetia attributes
        val seed: Long? =
            (Dornetia.instance.userAttributes["seed"] as? Number)?.toLong()

        // Sends one event per assignment, named by position; two assignments give
        // sw_exp_segmentation_0 and sw_exp_segmentation_1.
        confirmedAssignments.forEachIndexed { index, assignment ->
            val bundle =
                Bundle().apply {
                    putString("sw_exp_variant_id", assignment.variant.id)
                    // A variant without a paywall id is reported as "UNK".
                    putString("sw_exp_paywall_id", assignment.variant.paywallId ?: "UNK")
                    putString("sw_exp_exp_id", assignment.experimentId)
                    // Add Dornetia seed numeric value (or placeholder if not set yet)
                    if (seed != null) putLong("se_seed", seed) else putString("se_seed", "UNK")
                }

            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent
                    .Builder()
                    .name("sw_exp_segmentation_$index")
                    .targetBundle(bundle)
                    .build(),
            )
        }

        // afterInitCompleted joins this list into its return string.
        return confirmedAssignments
    }

    /**
     * Reports the pro flag under ce_is_pro with a single is_pro boolean.
     */
    private fun sendProEvent(isPro: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("is_pro", isPro)

        AnalyticsUtils.instance.sendEventParams(
            AnalyticsEvent
                .Builder()
                .name("ce_is_pro")
                .targetBundle(bundle)
                .build(),
        )
    }

    // ==================== Deep links ====================

    /**
     * Forwards a deep link [Uri] to Dornetia so it can render any
     * deep-link-targeted paywalls. No-op if Dornetia is not initialized.
     */
    fun handleDeepLink(uri: Uri) {
        // Before configure has completed, the link is dropped rather than queued.
        if (Dornetia.initialized) {
            Dornetia.instance.handleDeepLink(uri)
        }
    }

    // ==================== MonetizationInterface ====================

    override fun init(data: MonetizationInitData) {
        // These callbacks come from the caller's init data and are used later by status reads,
        // restore events and afterInitCompleted.
        onSubscriptionUpdate = data.onSubscriptionUpdate
        onRestoreDetectedCallback = data.onRestoreDetected
        getUserProStatusCallback = data.getUserProStatus
        usingOfflineDynamicCheck = data.dornetiaChecksOffline

        val options =
            DornetiaOptions()
        // SDK logging runs at debug level on every build.
        options.logging.level = LogLevel.debug
        LogUtility.log(this, "Should config dornetia...")
        // Configuration is asynchronous; everything in completion runs later, and the delegate and
        // activity provider are registered whether or not configuration succeeded.
        Dornetia.configure(
            data.application,
            SmFlowManager.instance.getDornetiaApiKey(),
            options = options,
            activityProvider = DornetiaActivityProvider,
            completion = {
                Dornetia.instance.delegate = this
                DornetiaActivityProvider.register(data.application)

                if (it.isSuccess) {
                    // Tie the Dornetia user to our own analytics user id.
                    val analyticsUserId = AnalyticsUtils.instance.currentUserId()
                    // identify runs before onDone. Anything started from onDone therefore sees the
                    // Dornetia user tied to the analytics id.
                    Dornetia.instance.identify(userId = analyticsUserId)
                    // The id is logged so the tie between the two user ids can be seen in logs.
                    LogUtility.log(this, "Dornetia identify() with analytics user id: $analyticsUserId")

                    // Seed a baseline subscriptionStatus so [subscriptionStatus] does not stay
                    // UNKNOWN (initWasSuccess() keys off UNKNOWN).
                    if (subscriptionStatus() == SubStatus.UNKNOWN) {
                        LogUtility.log(this, "Seeding baseline subscriptionStatus=INACTIVE (was UNKNOWN)")
                        // Besides setting the SDK status, this pushes ProReason.None to
                        // onSubscriptionUpdate before onDone is reached.
                        updateSubscriptionStatus(SubStatus.INACTIVE, ProReason.None())
                    }
                }

                data.onDone(it.isSuccess)

                LogUtility.log(this, "Dornetia Configure DONE")
            },
        )
    }

    /**
     * When the status is ACTIVE nothing is checked and the snapshot stays empty, so later offline
     * checks find no entry and report false for every placement.
     */
    override fun initAllPlacements(placements: List<PlacementCheckAction>) {
        if (subscriptionStatus() != SubStatus.ACTIVE) {
            for (placement in placements) {
                val placementValue = placement.valueName
                val shouldCheckDynamicParams = placement.shouldCheckDynamicParam()

                // check dynamic values if needed
                if (shouldCheckDynamicParams && usingOfflineDynamicCheck) {
                    // Reached only when the placement needs a dynamic parameter and offline checks
                    // are on.
                    val dynamicParamsData = placement.checkingDynamicParameter!!
                    for (param in dynamicParamsData) {
                        // Tries each key alone with values 0 through 100 inclusive, 101 queries at
                        // most; the first value that yields a paywall is recorded, and break
                        // leaves only this range loop, so the next key is still scanned.
                        for (i in 0..100) {
                            val localParams =
                                mapOf<String, Int>(
                                    param.key to i,
                                )

                            val check =
                                Dornetia.instance
                                    .getPresentationResultSync(placementValue, localParams)
                                    .getOrNull()

                            // If no value yields a paywall, setStatus is not called for this key
                            // in this branch.
                            if (check != null && check is PresentationResult.Paywall) {
                                placement.setupDynamicParameterCount(localParams)
                                placement.setStatus(check)
                                break
                            }
                        }
                    }
                } else {
                    // Plain placements get one synchronous query with their extra params; a failed
                    // query passes null to setStatus.
                    val check =
                        Dornetia.instance
                            .getPresentationResultSync(placementValue, placement.extraParams)
                            .getOrNull()

                    placement.setStatus(check)
                }

                // Each placement is added to the snapshot whichever branch handled it.
                offlinePlacements.add(placement)
            }

            for (placement in offlinePlacements) {
                LogUtility.log(this, "Offline placement -> $placement")
            }
        }
    }

    /**
     * Assignment events are sent before the pro event; with no status callback, the pro flag is
     * reported as false.
     */
    override suspend fun afterInitCompleted(): String {
        val assignments = processDornetiaAssignments()
        sendProEvent(getUserProStatusCallback?.invoke() ?: false)
        return assignments.joinToString()
    }

    /**
     * True once the SDK status is anything but UNKNOWN; the baseline seeding in init makes this
     * hold after a successful configure.
     */
    override fun initWasSuccess(): Boolean {
        val status = this.subscriptionStatus()
        return status != SubStatus.UNKNOWN
    }

    override fun handleDornetiaEvent(eventInfo: DornetiaEventInfo) {
        // SDK delegate entry point; wraps the SDK event and sends it through the same path as
        // app-supplied events.
        val eventWrapper = MonetizationEventWrapper.fromDornetiaEvent(eventInfo)
        handleEvent(eventWrapper)
    }

    override fun handleEvent(event: MonetizationEventWrapper) {
        // Wrappers without an SDK payload are ignored, which keeps the non-null assertion below
        // from failing.
        if (!event.hasDornetiaEvent()) {
            return
        }

        LogUtility.log(this, "Should handle dornetia event -> ${event.dornetiaEvent}")
        val dornetiaEvent = event.dornetiaEvent!!
        // A null analytics item skips the first analytics send; the Kochava and per-type handling
        // below still run.
        val analyticsItem = event.buildAnalyticsEvent()

        // Send analytics if available
        analyticsItem?.let { (eventName, bundle, shouldRefreshParams) ->
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent
                    .Builder()
                    .name(eventName)
                    .targetBundle(bundle)
                    .shouldRefreshParams(shouldRefreshParams)
                    .build(),
            )
        }

        // Handle Kochava tracking
        (dornetiaEvent.event as? DornetiaEvent.TransactionComplete)?.let { complete ->
            KochavaUtility.instance.trackPurchase(
                complete.product.productIdentifier,
                complete.product.price
                    .toDouble(),
                complete.product.currencyCode,
                complete.product.productIdentifier,
                complete.product.hasFreeTrial,
            )
        }

        // Handle specific events with unique logic
        when (val swEvent = dornetiaEvent.event) {
            is DornetiaEvent.PaywallClose -> {
                // A paywall closing only so another can follow does not end the flow, so the
                // pending purchase handler keeps waiting for the final close.
                if (swEvent.paywallInfo.closeReason is PaywallCloseReason.ForNextPaywall) {
                    LogUtility.log(this, "Skipping dismiss callback for ForNextPaywall close")
                } else {
                    callbackOnPaywallDismiss()
                }
            }

            is DornetiaEvent.Restore -> {
                // A restore only reaches the app's callback when the remote test value is exactly
                // "yes"; any other value or a missing test does nothing.
                val restoreOverride = RemoteConfigUtility.instance.readRemoteTestValue(RemoteTest.forceRestore())
                if (restoreOverride?.value == "yes") {
                    onRestoreDetectedCallback?.invoke()
                }
            }

            else -> {
                // Every event besides close and restore is also sent under its raw SDK name with
                // refreshed params, in addition to any item sent above.
                val eventName = swEvent.rawName
                AnalyticsUtils.instance.sendEventParams(
                    AnalyticsEvent
                        .Builder()
                        .name(eventName)
                        .shouldRefreshParams(true)
                        .build(),
                )
            }
        }
    }

    /**
     * Reading the status is not free of side effects: ACTIVE and INACTIVE both push an update to
     * onSubscriptionUpdate, while UNKNOWN pushes nothing.
     */
    override fun subscriptionStatus(): SubStatus =
        when (val status = Dornetia.instance.subscriptionStatus.value) {
            is SubscriptionStatus.Active -> {
                // Re-reads the SDK value and casts it; this branch is only entered when that value
                // is Active.
                val entitlements = (Dornetia.instance.subscriptionStatus.value as SubscriptionStatus.Active).entitlements
                val entitlementIds =
                    entitlements
                        .filter { it.isActive }
                        .map { it.id }

                // Only entitlements marked active are passed on, by id.
                onSubscriptionUpdate?.invoke(UserProStatus.fromProStatus(ProReason.Store(entitlementIds)))
                SubStatus.ACTIVE
            }
            SubscriptionStatus.Inactive -> {
                // A null offline flag counts as not pro, so the None update is pushed unless that
                // flag is exactly true, which keeps an offline pro state from being overwritten.
                if (UserSubStatus.instance.offlineSubscriptionPro != true) {
                    onSubscriptionUpdate?.invoke(UserProStatus.fromProStatus(ProReason.None()))
                }

                SubStatus.INACTIVE
            }
            SubscriptionStatus.Unknown -> SubStatus.UNKNOWN
        }

    /**
     * Maps the app status onto the SDK status; ACTIVE grants every entitlement the SDK currently
     * knows about.
     */
    override fun updateSubscriptionStatus(
        value: SubStatus,
        reason: ProReason,
    ) {
        Dornetia.instance.setSubscriptionStatus(
            when (value) {
                SubStatus.ACTIVE -> SubscriptionStatus.Active(entitlements = Dornetia.instance.entitlements.all)
                SubStatus.INACTIVE -> SubscriptionStatus.Inactive
                SubStatus.UNKNOWN -> SubscriptionStatus.Unknown
            })
        // The caller's reason is pushed after the SDK status is set, whatever value was passed.
        onSubscriptionUpdate?.invoke(UserProStatus.fromProStatus(reason))
    }

    override fun launchPurchaseFlow(
        supportFragmentManager: FragmentManager?,
        dornetiaAction: PlacementCheckAction?,
        onDone: (Boolean) -> Unit,
        shouldCallOnDismiss: Boolean,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)?,
    ) {
        // With no placement or an active subscription no paywall is shown, and onDone(true) runs
        // at once.
        if (dornetiaAction == null || subscriptionStatus() == SubStatus.ACTIVE) {
            onDone(true)
            return
        }

        val swValue = dornetiaAction.valueName

        // Shared by the feature block and the dismiss callback; whichever calls first decides
        // onDone, so a feature grant followed by a dismiss reports true only once.
        var handlerCalled = false

        fun callHandlerIfNeeded(success: Boolean) {
            if (!handlerCalled) {
                handlerCalled = true
                onDone(success)
            }
        }

        // Without this, a paywall dismissed without purchase never calls onDone; only the feature
        // block does.
        if (shouldCallOnDismiss) {
            onPaywallClosedOrPurchaseCallback = { success ->
                callHandlerIfNeeded(success)
            }
        }

        // A handler is built only when a custom callback is given; each callback is logged and
        // then answered by the caller's function.
        val handler = customCallback?.let {
            PaywallPresentationHandler().apply {
                onCustomCallback { event ->
                    AnalyticsUtils.instance.sendEventParams(
                        AnalyticsEvent.Builder().name("ce_sw_custom_callback_received").build(),
                    )
                    it.invoke(event)
                }
            }
        }

        // The SDK decides whether to show a paywall; the feature block runs when access is
        // granted, either right away or after purchase.
        Dornetia.instance.register(
            placement = swValue,
            params = dornetiaAction.extraParams,
            handler = handler,
            feature = {
                // Runs when the placement lets the user through to the feature
                callHandlerIfNeeded(true)
            },
        )
    }

    /**
     * With offline checks off, this is a live synchronous query, where a failed query counts as
     * not blocked.
     */
    override fun checkFeatureBlockedOffline(dornetiaAction: PlacementCheckAction): Boolean {
        if (!usingOfflineDynamicCheck) {
            val check =
                Dornetia.instance
                    .getPresentationResultSync(dornetiaAction.valueName, dornetiaAction.extraParams)
                    .getOrNull()

            return check is PresentationResult.Paywall
        }

        // Looks up the snapshot by value; a placement missing from it, or an empty snapshot,
        // yields false.
        val res = offlinePlacements.filter { it.value == dornetiaAction.value }.firstOrNull()

        return res?.isBlocked ?: false
    }

    /**
     * Same query as the offline path, but suspending instead of blocking the caller.
     */
    override suspend fun checkFeatureBlockedLive(dornetiaAction: PlacementCheckAction): Boolean {
        // Without a configured Dornetia nothing is reported as blocked.
        if (!Dornetia.initialized) {
            return false
        }

        val check =
            Dornetia.instance
                .getPresentationResult(dornetiaAction.valueName, dornetiaAction.extraParams)
                .getOrNull()

        return check is PresentationResult.Paywall
    }

    /**
     * Reports whether the subscription is active to the pending handler, then clears it so a later
     * close cannot report to the same flow again.
     */
    override fun callbackOnPaywallDismiss() {
        val hasActiveSubscription = subscriptionStatus() == SubStatus.ACTIVE
        onPaywallClosedOrPurchaseCallback(hasActiveSubscription)
        onPaywallClosedOrPurchaseCallback = {}
        // The result is unused; the call re-pushes the current status to onSubscriptionUpdate.
        subscriptionStatus()
    }

    // ==================== Review popup ====================

    /**
     * Presents the Dornetia-powered review popup. No-op-with-callback if Dornetia is not
     * initialized.
     */
    fun presentReviewPopup(
        trigger: String,
        onLeaveReviewTapped: () -> Unit,
        onDornetiaUnavailable: () -> Unit,
    ) {
        // Without a configured SDK the caller is told at once and no events are sent.
        if (!Dornetia.initialized) {
            onDornetiaUnavailable()
            return
        }
        // Sent before registration, so it is logged even when the SDK then shows no popup.
        sendReviewEvent("ce_will_present_ask_review_popup")

        val handler =
            PaywallPresentationHandler().apply {
                // Missing experiment or variant data is reported as "UNK".
                onPresent { info ->
                    sendReviewEvent(
                        "ce_review_popup_did_appear",
                        bundleOf(
                            "cp_method" to "sw",
                            "cp_trigger" to trigger,
                            "cp_paywall_id" to info.identifier,
                            "cp_paywall_name" to info.name,
                            "cp_experiment_id" to (info.experiment?.id ?: "UNK"),
                            "cp_variant_id" to (info.experiment?.variant?.id ?: "UNK"),
                        ),
                    )
                }
                // Logs every dismissal as no_thanks_tapped, whatever the dismiss reason.
                onDismiss { info, _ ->
                    sendReviewEvent(
                        "no_thanks_tapped",
                        bundleOf(
                            "cp_method" to "sw",
                            "cp_trigger" to trigger,
                            "cp_paywall_id" to info.identifier,
                            "cp_paywall_name" to info.name,
                        ),
                    )
                }
                // Only the leave_review callback acts; every callback, including unknown names,
                // returns success with an empty map.
                onCustomCallback { result ->
                    if (result.name == "leave_review") {
                        openPlayStoreForReview()
                        sendReviewEvent(
                            "leave_review_tapped",
                            bundleOf(
                                "cp_method" to "sw",
                                "cp_trigger" to trigger,
                            ),
                        )
                        onLeaveReviewTapped()
                    }
                    CustomCallbackResult.success(emptyMap())
                }
            }

        // The feature block runs when no popup is presented, so onLeaveReviewTapped and
        // onDornetiaUnavailable are not called in that case.
        Dornetia.instance.register(placement = "review_popup", params = emptyMap(), handler = handler) {
            // Nothing to do when no popup is shown
        }
    }

    /**
     * With no current activity nothing opens; otherwise the Play Store app is tried first and the
     * web store page is the fallback when no app handles the market link.
     */
    private fun openPlayStoreForReview() {
        val activity = PaywallTracker.currentActivity ?: return
        val packageName = activity.packageName
        // Both launches run on the UI thread of the tracked activity.
        activity.runOnUiThread {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    /**
     * The bundle is attached only when given, so events such as ce_will_present_ask_review_popup
     * carry no params.
     */
    private fun sendReviewEvent(
        eventName: String,
        params: Bundle? = null,
    ) {
        val builder =
            AnalyticsEvent
                .Builder()
                .name(eventName)
        params?.let { builder.targetBundle(it) }
        AnalyticsUtils.instance.sendEventParams(builder.build())
    }

    /**
     * Does nothing before configure; otherwise starts a restore on an IO coroutine and reports no
     * result to the caller.
     */
    fun restorePurchase() {
        if (!Dornetia.initialized) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            Dornetia.instance.restorePurchases()
        }
    }
}
