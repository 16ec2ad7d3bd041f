package com.quanorex.SMFlowsAndroid

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.analytics.KochavaUtility
import com.quanorex.SMFlowsAndroid.general.model.ExternalUrlConfig
import com.quanorex.SMFlowsAndroid.general.utils.AppLifecycleObserver
import com.quanorex.SMFlowsAndroid.general.utils.AppTerminationService
import com.quanorex.SMFlowsAndroid.general.utils.PaywallTracker
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import com.quanorex.SMFlowsAndroid.logging.model.LogType
import com.quanorex.SMFlowsAndroid.model.SmFlowStatus
import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import com.quanorex.SMFlowsAndroid.monetization.AppConfig
import com.quanorex.SMFlowsAndroid.monetization.RemoteConfigUtility
import com.quanorex.SMFlowsAndroid.monetization.RemoteTest
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.monetization.implementations.NativeMonetization
import com.quanorex.SMFlowsAndroid.monetization.implementations.DornetiaUtility
import com.quanorex.SMFlowsAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.SMFlowsAndroid.monetization.model.NativePaywallConfig
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction
import com.quanorex.SMFlowsAndroid.monetization.model.RemoteConfig
import com.quanorex.SMFlowsAndroid.monetization.utility.ConnectionManager
import com.quanorex.SMFlowsAndroid.onboarding.OnBoardingUiConfig
import com.quanorex.SMFlowsAndroid.onboarding.OnBoardingUtility
import com.quanorex.SMFlowsAndroid.review.ReviewManager
import com.quanorex.SMFlowsAndroid.review.ReviewUiConfig
import com.quanorex.SMFlowsAndroid.splash.SplashUiConfig
import com.quanorex.SMFlowsAndroid.splash.dialog.NoConnectionDialog
import com.quanorex.SMFlowsAndroid.support.SMSupportFormDialog
import com.quanorex.SMFlowsAndroid.support.SupportAttachment
import com.quanorex.SMFlowsAndroid.support.SupportSubmitResult
import com.quanorex.SMFlowsAndroid.support.ZendeskSupportService
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.config.models.ConfigurationStatus
import com.dornetia.sdk.paywall.presentation.CustomCallback
import com.dornetia.sdk.paywall.presentation.CustomCallbackResult
import java.util.Date
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class SmFlowManager : InitCallbackInterface {


    // Config builders
    private val onBoardingConfigBuilder: OnBoardingUiConfig.Builder = OnBoardingUiConfig.Builder()
    private val splashUiConfigBuilder: SplashUiConfig.Builder = SplashUiConfig.Builder()
    private val externalUrlConfigBuilder: ExternalUrlConfig.Builder = ExternalUrlConfig.Builder()
    private val nativePaywallConfigBuilder: NativePaywallConfig.Builder =
        NativePaywallConfig.Builder()
    internal val remoteConfigBuilder: RemoteConfig.Builder = RemoteConfig.Builder()

    private val monetizationPlacements: ArrayList<PlacementCheckAction> = arrayListOf()

    // Used to send flows status to splash screen
    private val status: MutableStateFlow<SmFlowStatus> = MutableStateFlow(SmFlowStatus())
    private val proStatus: MutableStateFlow<UserProStatus> =
        MutableStateFlow(UserProStatus())

    private var productId = "pro_subs"
    private var productIds: List<String> = listOf("pro_subs")
    private var dornetiaApiKey: String = ""
    private var appVersion: String = "unk"
    private var appPackageName: String = "unk"
    private var startInitTime = Date()
    private var testingReview: Boolean = false
    private var testingOnboarding: Boolean = false
    private var testingMonetization: Boolean = false
    private var oldUser = false

    /**
     * Must be assigned before first read; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delegate : SmFlowDelegate

    companion object {
        /**
         * Single shared manager; callbacks from other utilities and the retry dialog all act on
         * this one object and its state.
         */
        @JvmField val instance = SmFlowManager()
        fun getInstance() = instance
    }

    /**
     * Routed through the shared instance rather than this, so the status flow updated is always
     * the singleton's.
     */
    override fun remoteConfigDone(newStatus: BaseStatus) {
        instance.updateRemoteConfigStatus(newStatus)
    }

    override fun monetizationDone(success: Boolean) {
        // A new scope is created per call and never cancelled, so the job outlives any screen that
        // triggered it.
        CoroutineScope(Dispatchers.IO)
            .launch {
                // Wait for Dornetia's configuration state to settle (Configured / Failed)
                // before firing init placements. Bounded so a stuck configure can't hang splash.
                if (UserSubStatus.instance.usingDornetia() && Dornetia.initialized) {
                    // Bounded to five seconds so a configure that never reaches Configured or
                    // Failed cannot keep the splash waiting; on timeout the code continues as if
                    // settled.
                    withTimeoutOrNull(5.seconds) {
                        // first() suspends until a matching state is emitted, returning at once if
                        // the current state already matches.
                        Dornetia.instance.configurationStateListener.first { state ->
                            state == ConfigurationStatus.Configured ||
                                    state == ConfigurationStatus.Failed
                        }
                    }
                } else {
                    // Without Dornetia there is no state to observe, so a fixed two second pause
                    // stands in before placements are initialised.
                    delay(2000L)
                }
                // afterInitCompleted runs before initAllPlacements, and both before the
                // monetization status changes, so observers of currentStatus see Done only after
                // placements are registered.
                UserSubStatus.instance.afterInitCompleted()
                UserSubStatus.instance.initAllPlacements(
                    placements = monetizationPlacements
                )
                // A failed monetization init is still reported, as an Error status, so the splash
                // can move on instead of waiting forever.
                updateMonetizationStatus(
                    if (!success) BaseStatus.Error("monetization_error")
                    else BaseStatus.Done()
                )
                // Loading time is milliseconds since startInitTime, which init resets on every
                // call, so a retry from the no connection dialog measures only that attempt.
                sendAnalyticsEvent(
                    AnalyticsEvent.Builder()
                        .name("ce_splash_continue_appeared")
                        .params(
                            mutableMapOf(
                                "cp_loading_time" to (Date().time - startInitTime.time)
                            )
                        )
                        .build()
                )
            }
    }

    override fun onSubscriptionUpdate(newProStatus: UserProStatus) {
        proStatus.value = newProStatus
    }

    fun initForTesting(
        showOnboarding: Boolean,
        showReview: Boolean,
        monetizationDebug: Boolean
    ) {
        this.testingOnboarding = showOnboarding
        this.testingReview = showReview
        this.testingMonetization = monetizationDebug

    }

    // Clears persisted onboarding + review state.
    fun resetAll() {
        OnBoardingUtility.instance.resetAll()
        ReviewManager.instance.resetAll()
    }

    // Reset for testing. Resets Dornetia (when used), clears persisted state and
    // re-binds UserSubStatus to the interface chosen by the current remote config.
    suspend fun resetForTesting(application: Application) {
        // Dornetia is reset only while it is the active interface; a failing reset is logged and
        // the rest of the reset still runs.
        if (UserSubStatus.instance.usingDornetia()) {
            try {
                Dornetia.instance.reset()
            } catch (e: Exception) {
                LogUtility.error(
                    caller = this,
                    text = "Dornetia.reset() failed: ${e.message}"
                )
            }
        }
        OnBoardingUtility.instance.resetForTesting()
        UserSubStatus.instance.resetForTesting()
        RemoteConfigUtility.instance.resetForTesting()
        ReviewManager.instance.resetAll()
        // Rebinding comes after RemoteConfigUtility is reset so the assignment it reads is the
        // current one.
        rebindToCurrentAssignment(application)
        // Drop any forced Pro state so the flow starts as free
        UserSubStatus.instance.forceFreeFromTest()
    }

    // Testing override — treats the user as Pro regardless of what
    // the underlying interface (native/Dornetia) would report.
    fun forceProForTesting() {
        UserSubStatus.instance.forceProFromTest()
    }

    // Testing override — treats the user as free even if real state would say
    // otherwise.
    fun forceFreeForTesting() {
        UserSubStatus.instance.forceFreeFromTest()
    }

    // Re-bind UserSubStatus.monetizationInterface to whatever the current remote
    // config says is right.
    //
    // For Dornetia: runs a fresh Dornetia init and waits briefly before wiring
    // it as the active interface.
    //
    // For Native: instant swap.
    private suspend fun rebindToCurrentAssignment(application: Application) {
        val wantDornetia = RemoteConfigUtility.instance.isUsingDornetia()
        val currentlyDornetia = UserSubStatus.instance.usingDornetia()

        // No change needed
        if (wantDornetia == currentlyDornetia) return

        if (!wantDornetia) {
            // Switching Dornetia → Native : synchronous, just flip the interface
            UserSubStatus.instance.setMonetizationInterface(NativeMonetization.instance)
            LogUtility.log(
                caller = this,
                text = "Rebind → NativeMonetization (instant swap)"
            )
            return
        }

        // Switching Native → Dornetia : asynchronous init
        LogUtility.log(
            caller = this,
            text = "Rebind → DornetiaUtility (running async init)"
        )

        // initDornetiaForRebind() reports the init success/failure via callback
        val initOk = suspendCancellableCoroutine<Boolean> { cont ->
            UserSubStatus.instance.initDornetiaForRebind(application) { ok ->
                cont.resume(ok)
            }
        }
        // On failed init the native interface stays active and placements are not re-registered.
        if (!initOk) {
            LogUtility.error(
                caller = this,
                text = "DornetiaUtility.init failed during rebind; staying on NativeMonetization"
            )
            return
        }

        // Short wait before wiring Dornetia as the active interface
        delay(2000L)

        // Placements are registered on Dornetia again because the list was only sent to the
        // interface chosen at startup.
        UserSubStatus.instance.setMonetizationInterface(DornetiaUtility.instance)
        DornetiaUtility.instance.initAllPlacements(placements = monetizationPlacements)
        LogUtility.log(
            caller = this,
            text = "Rebind → DornetiaUtility complete"
        )
    }


    /**
     * All shorter overloads forward to the full init with Dornetia offline checks on and library
     * counters off.
     */
    fun init(
        application: Application,
        appVersion: String
    ) = init(
        application, appVersion, "pro_subs", "", isOldUser = false, useLibraryToSaveCounters = false,
        dornetiaChecksOffline = true
    )

    fun init(
        application: Application,
        appVersion: String,
        nativeProductId: String
    ) = init(
        application = application,
        appVersion = appVersion,
        nativeProductId = nativeProductId,
        dornetiaKey = "",
        isOldUser = false,
        useLibraryToSaveCounters = false,
        dornetiaChecksOffline = true
    )

    fun init(
        application: Application,
        appVersion: String,
        nativeProductId: String,
        dornetiaKey: String
    ) = init(
        application = application,
        appVersion = appVersion,
        nativeProductId = nativeProductId,
        dornetiaKey = dornetiaKey,
        isOldUser = false,
        useLibraryToSaveCounters = false,
        dornetiaChecksOffline = true
    )


    fun init(
        application: Application,
        appVersion: String,
        nativeProductId: String,
        dornetiaKey: String,
        isOldUser: Boolean
    ) = init(
        application = application,
        appVersion = appVersion,
        nativeProductId = nativeProductId,
        dornetiaKey = dornetiaKey,
        isOldUser = isOldUser,
        useLibraryToSaveCounters = false,
        dornetiaChecksOffline = true
    )


    fun init(
        application: Application,
        appVersion: String,
        nativeProductId: String,
        dornetiaKey: String,
        isOldUser: Boolean,
        useLibraryToSaveCounters: Boolean
    ) = init(
        application = application,
        appVersion = appVersion,
        nativeProductId = nativeProductId,
        dornetiaKey = dornetiaKey,
        isOldUser = isOldUser,
        useLibraryToSaveCounters = useLibraryToSaveCounters,
        dornetiaChecksOffline = true
    )


    // Start initialization
    fun init(
        application: Application,
        appVersion: String,
        nativeProductId: String = "pro_subs",
        dornetiaKey: String = "",
        isOldUser: Boolean = false,
        useLibraryToSaveCounters: Boolean = false,
        dornetiaChecksOffline: Boolean = true,
    ) {


        // Build the default configs
        initConfigsAndPlacements()

        // The previous oldUser value is overwritten on every init, including retries from the no
        // connection dialog.
        this.oldUser = isOldUser

        // A comma-separated list is accepted: " a, ,b " becomes [a, b]; blank or all-empty input
        // falls back to the single default so productIds is never empty and first() below cannot
        // throw.
        this.productIds = nativeProductId.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty { listOf("pro_subs") }
        // productId is always the first entry of productIds, so getNativeProductId and
        // getNativeProductIds stay consistent.
        this.productId = this.productIds.first()
        this.dornetiaApiKey = dornetiaKey
        this.appVersion = appVersion
        this.appPackageName = application.packageName
        // Loading is published before any async work so observers never see a stale Done from a
        // previous attempt.
        status.value = SmFlowStatus.loading()

        try {

            // Starts the timer for init
            startInitTime = Date()

            // Initializes Firebase
            FirebaseApp.initializeApp(application)
            // Initializes the analytics class
            AnalyticsUtils.instance.init(application, appVersion)

            // Starts the termination service; failures are ignored
            try {
                // startService can throw when the app is in the background; any failure is
                // swallowed so init goes on.
                application.startService(
                    Intent(application, AppTerminationService::class.java)
                )
            } catch (t: Throwable) {
                // Ignored
            }
            // Init onboarding and review manager
            OnBoardingUtility.instance.initShowOnboarding(application)
            ReviewManager.instance.initInstance(application)

            CoroutineScope(Dispatchers.IO)
                .launch {
                    try {
                        // Waits for internet unless the user is already pro offline
                        val offlinePro = UserSubStatus.instance.checkOfflinePro(application)
                        // A user already known to be Pro offline skips the internet wait entirely.
                        if (!offlinePro) {
                            val hasInternet = ConnectionManager.awaitInternet(application)
                            if (!hasInternet) {
                                LogUtility.error(this@SmFlowManager, "No internet after retries")
                                showNoConnectionDialogWhenReady(
                                    application, appVersion, dornetiaKey,
                                    useLibraryToSaveCounters, dornetiaChecksOffline
                                )
                                // Remote config and monetization are not started; the retry in the
                                // dialog calls init again from the beginning.
                                return@launch
                            }
                        }

                        // Init Remote Config
                        RemoteConfigUtility.instance.initConfig(
                            application,
                            remoteConfigBuilder.build(),
                            this@SmFlowManager
                        )


                        // Kochava is initialised only when remote config supplies a non-empty
                        // guid.
                        RemoteConfigUtility.instance.kochavaGuid?.let {
                            if (it.isNotEmpty()) {
                                KochavaUtility.instance.init(application, it)
                            }
                        }


                        // The interface chosen here follows the remote config just initialised, so
                        // this must stay after initConfig.
                        UserSubStatus
                            .instance
                            .initMonetizationInterface(
                                application,
                                RemoteConfigUtility
                                    .instance
                                    .isUsingDornetia(),
                                this@SmFlowManager,
                                useLibraryToSaveCounters,
                                dornetiaChecksOffline
                            )
                    } catch (e: Throwable) {
                        // Errors in the background init are logged, and a part still loading is
                        // reported as an error, so observers get a result.
                        e.printStackTrace()
                        LogUtility.error(this@SmFlowManager, "init coroutine threw: ${e.message}")
                        if (status.value.remoteConfigStatus is BaseStatus.Loading) updateRemoteConfigStatus(BaseStatus.Error("init_error"))
                        if (status.value.monetizationStatus is BaseStatus.Loading) updateMonetizationStatus(BaseStatus.Error("init_error"))
                    }
                }

        } catch (e: Exception) {
            e.printStackTrace()
            LogUtility.error(this, "Error while initiating!")
        }
    }

    // Waits up to 50 * 200ms for a usable fragment manager and shows the
    // no connection dialog, whose retry runs init again
    private suspend fun showNoConnectionDialogWhenReady(
        application: Application,
        appVersion: String,
        dornetiaKey: String,
        useLibraryToSaveCounters: Boolean,
        dornetiaChecksOffline: Boolean
    ) {
        // At most 50 tries 200 ms apart, about 10 seconds, waiting for a fragment manager whose
        // state is not yet saved.
        repeat(50) {
            val fragmentManager = PaywallTracker.fragmentManager
            if (fragmentManager != null && !fragmentManager.isStateSaved) {
                // Dialog work and the status update happen on the main thread.
                withContext(Dispatchers.Main) {
                    status.value = SmFlowStatus.networkError()
                    NoConnectionDialog {
                        // The retry passes productIds back joined by commas, which init splits
                        // again, so the product list, the old-user flag and the monetization flags
                        // survive the retry.
                        init(
                            application, appVersion, productIds.joinToString(","), dornetiaKey,
                            isOldUser = oldUser,
                            useLibraryToSaveCounters = useLibraryToSaveCounters,
                            dornetiaChecksOffline = dornetiaChecksOffline
                        )
                    }.show(fragmentManager, "NoConnectionDialog")
                }
                return
            }
            delay(200L)
        }
        // If no fragment manager appeared in time only the status reports the network error; no
        // dialog is shown.
        status.value = SmFlowStatus.networkError()
        LogUtility.error(this, "fragmentManager never available; status=networkError")
    }


    // Shows onboarding paywall if needed according to selected monetization interface
    // Testing can be done if testingOnboarding is true through initForTesting()
    // Calls launchPurchaseFlow or/and onDone when Onboarding is finished & Note: it will mark onboarding as shown
    fun showOnboardingIfNeeded(
        forcingDornetiaOnboarding: Boolean? = null,
        onDone: (() -> Unit)? = null
    ): Boolean {

        // An explicit argument overrides the remote config choice.
        val dornetia = forcingDornetiaOnboarding ?: RemoteConfigUtility.instance.isUsingDornetia()

        val fragmentManager = PaywallTracker.fragmentManager
        // Dornetia can present without a fragment manager, so it passes even when none is usable;
        // native needs a live one.
        if ((fragmentManager != null && !fragmentManager.isStateSaved) || dornetia) {
            if (!OnBoardingUtility.instance.initialPaywallShowed || testingOnboarding) {
                // Marked before any flow starts so a second call in the same run does not start
                // onboarding again.
                OnBoardingUtility.instance.initialPaywallShowed = true
                if (!OnBoardingUtility.instance.didShowWebOnboarding || testingOnboarding) {
                    // Sets onboarding as shown
                    OnBoardingUtility.instance.saveOnboardingShown()
                    if (dornetia) {
                        // Shows Dornetia onboarding
                        log(this, "Showing dornetia OnBoarding")
                        UserSubStatus.instance.launchPurchaseFlow(
                            fragmentManager = fragmentManager,
                            placementCheckAction = PlacementCheckAction.afterSplashPaywallAndOnboarding(),
                            onPaywallClose = {
                                // Triggered after onboarding finishes and paywall flow is done
                                sendAnalyticsEvent(
                                    AnalyticsEvent.Builder().name("ce_splash_move_to_home")
                                        .build()
                                )
                                onDone?.invoke()
                            },
                            shouldCallFalseOnCancel = true
                        )
                        return true
                    } else {
                        // Shows native onboarding
                        log(this, "Showing native OnBoarding")
                        OnBoardingUtility.instance.showOnBoarding(
                            supportFragmentManager = fragmentManager!!,
                            onDone = onDone
                        )
                        return true
                    }
                } else {
                    log(this, "OnBoarding already shown. Skipped. Showing after splash")
                    // Shows splash paywall if already shown onboarding on this phone
                    UserSubStatus.instance.launchPurchaseFlow(
                        fragmentManager = fragmentManager,
                        placementCheckAction = PlacementCheckAction.afterSplashPaywall(),
                        onPaywallClose = {
                            // Triggered after onboarding finishes and paywall flow is done
                            sendAnalyticsEvent(
                                AnalyticsEvent.Builder().name("ce_splash_move_to_home")
                                    .build()
                            )
                            onDone?.invoke()
                        },
                        shouldCallFalseOnCancel = true
                    )
                    return false
                }
            }

            // Reached when onboarding was already started in this run.
            if (!testingOnboarding) {
                // Shows the after-splash paywall when not testing onboarding
                UserSubStatus.instance.launchPurchaseFlow(
                    fragmentManager = fragmentManager,
                    placementCheckAction = PlacementCheckAction.afterSplashPaywall(),
                    onPaywallClose = {
                        // Triggered after onboarding finishes and paywall flow is done
                        sendAnalyticsEvent(AnalyticsEvent.Builder().name("ce_splash_move_to_home").build())
                        onDone?.invoke()
                    },
                    shouldCallFalseOnCancel = true
                )
            }

            // False means no onboarding was started; onDone may still be invoked by a paywall
            // closing.
            return false
        } else {
            log(
                this,
                "No fragment manager found for OnBoarding",
                LogType.ERROR
            )
        }
        return false
    }

    // Shows the review dialog if needed
    // Testing is possible if #testingReview is true
    fun showReviewIfNeeded(
        action: PlacementCheckAction,
        forceShowing: Boolean = false,
        fallback: () -> Unit
    ) {
        val fragmentManager = PaywallTracker.fragmentManager
        if (fragmentManager != null && !fragmentManager.isStateSaved) {
            ReviewManager
                .instance.showReview(
                    supportFragmentManager = fragmentManager,
                    forcing = testingReview || forceShowing,
                    placementCheckAction = action,
                    fallback = fallback
                )
        } else {
            log(
                this,
                "No fragment manager found for ReviewDialog",
                LogType.ERROR
            )
            // Without a usable fragment manager the fallback runs at once so the caller is never
            // left waiting.
            fallback.invoke()
        }
    }

    // Evaluate-only sibling of showReviewIfNeeded: when the review popup is due,
    // onPopupDue is called instead of presenting the dialog.
    fun evaluateReviewIfNeeded(
        action: PlacementCheckAction,
        forceShowing: Boolean = false,
        onPopupDue: () -> Unit,
        fallback: () -> Unit
    ) {
        ReviewManager
            .instance.showReview(
                // No fragment manager: a due popup goes to onPopupDue instead of being presented.
                supportFragmentManager = null,
                forcing = testingReview || forceShowing,
                placementCheckAction = action,
                onPopupDue = onPopupDue,
                fallback = fallback
            )
    }

    fun reviewApiCalled(): Boolean {
        return ReviewManager.instance.didRateApp
    }

    // Init different configs for each module
    // And init monetization placements
    private fun initConfigsAndPlacements() {
        OnBoardingUtility
            .instance
            .initOnboardingUi(
                newConfig = onBoardingConfigBuilder.build()
            )
        ReviewManager
            .instance
            .initReviewUi(
                newConfig = reviewUiBuilder.build()
            )
        // Both splash placements are always registered, regardless of what callers added;
        // duplicates are skipped.
        addPlacementIfNotThere(
            placements = listOf(
                PlacementCheckAction.afterSplashPaywall(),
                PlacementCheckAction.afterSplashPaywallAndOnboarding()
            )
        )
    }

    // Add placements to the list of init placements
    // Needed for Dornetia SDK
    private fun addPlacementIfNotThere(placement: PlacementCheckAction) {
        // Placements are compared by value, so two different objects with the same value count as
        // one.
        val existingPlacement = monetizationPlacements
            .firstOrNull { it.value == placement.value }
        if (existingPlacement == null) {
            monetizationPlacements.add(placement)
        }
    }

    // Adds multiple placements
    fun addPlacementIfNotThere(placements: List<PlacementCheckAction>) {
        placements.forEach { addPlacementIfNotThere(it) }
    }


    // Testing can be done when #testingMonetization is true
    fun monetizationDebug(): Boolean {
        return testingMonetization
    }

    // Built SplashUiConfig
    val splashUiConfig: SplashUiConfig get() = splashUiConfigBuilder.build()

    // Built urls config
    val urlConfig: ExternalUrlConfig get() = externalUrlConfigBuilder.build()

    // Access to SmFlowStatus flow, used to see status of remote config & monetization
    val currentStatus: StateFlow<SmFlowStatus>
        get() = status.asStateFlow()

    // Internal function for remote config callback
    // And remoteConfigDone above
    private fun updateRemoteConfigStatus(newStatus: BaseStatus) {
        // copy keeps the monetization half of the status while replacing remote config status.
        status.value = status.value.copy(remoteConfigStatus = newStatus)
    }

    // Internal function for monetization interface callback
    // And monetizationDone above
    private fun updateMonetizationStatus(newStatus: BaseStatus) {
        // copy keeps the remote config half of the status while replacing monetization status.
        status.value = status.value.copy(monetizationStatus = newStatus)
    }


    // Built NativePaywallConfig
    val nativePaywallConfig: NativePaywallConfig get() = nativePaywallConfigBuilder.build()

    // Access to UserProStatus flow, used to get the current pro status
    val currentProStatus: StateFlow<UserProStatus>
        get() = proStatus.asStateFlow()

    // Opens a web link
    fun openLink(
        context: Context,
        url: String
    ) {
        // startActivity throws if no app handles the URL; this is not caught here.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val bundle = Bundle()
        bundle.putBoolean("new_window", true)
        intent.putExtras(bundle)
        context.startActivity(intent)
    }

    fun sendSupportEmail(context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // Uses the email from the built urls config at the moment of the call.
            data = Uri.parse("mailto:${urlConfig.getEmail()}")
        }
        context.startActivity(intent)
    }

    fun showSupportView(
        activity: Activity,
        zendeskAppName: String,
        appId: String
    ) {
        showSupportView(activity, zendeskAppName, appId, null)
    }

    // Presents SMSupportFormDialog on the activity's FragmentManager.
    // `iconRes` is an optional drawable resource id shown inside the dialog.
    // If the activity isn't a FragmentActivity, logs an error and returns.
    fun showSupportView(
        activity: Activity,
        zendeskAppName: String,
        appId: String,
        @androidx.annotation.DrawableRes iconRes: Int?
    ) {
        // The support dialog needs a FragmentActivity; any other activity only logs an error.
        val fragmentActivity = activity as? FragmentActivity
        if (fragmentActivity == null) {
            Log.e(
                "SmFlowManager",
                "showSupportView: activity is not a FragmentActivity — cannot show support dialog."
            )
            return
        }
        SMSupportFormDialog.show(fragmentActivity, zendeskAppName, appId, iconRes)
    }

    fun openUserSubscriptions(
        context: Context
    ) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=$appPackageName")
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun getNativeProductId() : String {
        return productId
    }

    val nativeProductIds: List<String> get() {
        return productIds
    }

    fun getDornetiaApiKey(): String {
        return dornetiaApiKey
    }

    fun generateAppLifecycleObserver(): AppLifecycleObserver {
        return AppLifecycleObserver()
    }


    fun generateActivityTracker(): PaywallTracker {
        return PaywallTracker
    }

    //region For testing purposes

    fun showingTestLabels(): Boolean {
        // Labels show unless hideTestLabels is exactly true, so a missing value means showing
        // them.
        return RemoteConfigUtility.instance.config.hideTestLabels != true
    }


    fun getAppVersion(): String {
        return appVersion
    }


    fun userIsOld(): Boolean {
        return oldUser
    }


    //#region <Config Builders>

    // Builder for ReviewUiConfig
    private val reviewUiBuilder = ReviewUiConfig.Builder()

    // Access to ReviewUiConfig.Builder object
    fun reviewConfig(): ReviewUiConfig.Builder {
        return reviewUiBuilder
    }

    // Access to OnBoardingUiConfig.Builder object
    fun onboardingConfig(): OnBoardingUiConfig.Builder {
        return onBoardingConfigBuilder
    }

    // Access to SplashUiConfig.Builder object
    fun splashConfig(): SplashUiConfig.Builder {
        return splashUiConfigBuilder
    }

    // Access to urls builder object
    fun urlsConfig(): ExternalUrlConfig.Builder {
        return externalUrlConfigBuilder
    }

    // Access to nativePaywallConfigBuilder object
    fun nativePaywallConfig(): NativePaywallConfig.Builder {
        return nativePaywallConfigBuilder
    }

    // Access to RemoteConfig.Builder object
    fun remoteConfig(): RemoteConfig.Builder {
        return remoteConfigBuilder
    }

    // Returns the original remote config document that was fetched
    fun originalRemoteConfigDoc(): Map<String, Any?>? {
        return RemoteConfigUtility.instance.rawConfigData()
    }


    suspend fun submitSupportRequest(
        context: Context?,
        email: String?,
        topic: String?,
        subject: String?,
        description: String?,
        attachments: List<SupportAttachment>?,
    ): SupportSubmitResult {
        // The support config (incl. zendeskAppName) is read from the fetched remote config.
        val zendeskAppName = RemoteConfigUtility.instance.config.supportConfig?.zendeskAppName ?: ""
        return ZendeskSupportService.submit(
            context = context,
            zendeskAppName = zendeskAppName,
            appId = appPackageName,
            email = email,
            topicZendeskValue = topic,
            subject = subject,
            description = description,
            attachments = attachments,
        )
    }

    //endregion

    //region Analytics

    // Function to send analytics events
    fun sendAnalyticsEvent(event: AnalyticsEvent) {
        AnalyticsUtils.instance.sendEventParams(event)
    }

    //endregion Analytics

    //region Logging

    fun log(
        caller: Any,
        text: Any?,
        type: LogType = LogType.MESSAGE
    ) {
        when (type) {
            LogType.MESSAGE -> LogUtility.log(caller, text)
            LogType.ERROR -> LogUtility.error(caller, text)
            LogType.WARNING -> LogUtility.warning(caller, text)
        }
    }

    //endregion Logging

    //region Monetization

    // Check if a placement is blocked using the offline state
    fun checkPlacementBlocked(
        placement: PlacementCheckAction
    ): Boolean {
        return UserSubStatus
            .instance
            .checkFeatureBlockedOffline(
                dornetiaAction = placement
            )
    }

    // Checks if a feature is blocked live and returns the result
    suspend fun checkPlacementBlockedLive(
        placement: PlacementCheckAction
    ): Boolean {
        return UserSubStatus.instance.checkFeatureBlockedLive(placement)
    }

    // Shows the paywall for a placement; customCallback is optional and
    // is passed through to the purchase flow.
    @JvmOverloads
    fun showPaywall(
        placement: PlacementCheckAction,
        onDone: (Boolean) -> Unit,
        shouldCallDoneOnDismiss: Boolean = false,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)? = null
    ) {
        val fragmentManager = PaywallTracker.fragmentManager
        if (fragmentManager != null && !fragmentManager.isStateSaved) {
            UserSubStatus.instance.launchPurchaseFlow(
                fragmentManager = fragmentManager,
                placementCheckAction = placement,
                onPaywallClose = onDone,
                shouldCallFalseOnCancel = shouldCallDoneOnDismiss,
                customCallback = customCallback,
            )
        } else {
            log(this, "No fragment manager found for Paywall", LogType.ERROR)
            // Without a usable fragment manager onDone gets false immediately instead of showing a
            // paywall.
            onDone(false)
        }
    }

    // Restore purchase
    fun restorePurchase() {
        UserSubStatus.instance.restorePurchase()
    }

    // Updates internal consent for kochava manager
    fun updateKochavaConsent(granted: Boolean) {
        KochavaUtility.instance.updateConsent(granted)
    }

    // Should be called when a qr code is found
    fun handleQrCode(
        uri: Uri
    ) {
        UserSubStatus.instance.handleQr(uri)
    }


    fun readRemoteTest(remoteTest: RemoteTest): RemoteTest? {
        return RemoteConfigUtility.instance.readRemoteTestValue(
            remoteTest = remoteTest
        )
    }

    // Creates a new app config
    fun createAppConfig(
        context: Context,
        config: AppConfig,
        id: String
    ) {

        // Firebase must be initialised before remote config writes; the four second delay gives it
        // time before the call.
        FirebaseApp.initializeApp(context)

        CoroutineScope(Dispatchers.IO)
            .launch {
                delay(4000L)
                RemoteConfigUtility
                    .instance
                    .createRemoteConfig(config, id)

            }
    }


    // Duplicates an existing app config with a different id
    fun duplicateAppConfig(
        context: Context,
        oldId: String,
        newId: String
    ) {

        // Same as createAppConfig: Firebase first, then a four second delay before duplicating.
        FirebaseApp.initializeApp(context)

        CoroutineScope(Dispatchers.IO)
            .launch {
                delay(4000L)
                RemoteConfigUtility
                    .instance
                    .duplicateRemoteConfig(oldId, newId)

            }
    }


    // Returns the userId associated with analytics
    fun analyticsUserId(): String {
        return AnalyticsUtils.instance.currentUserId()
    }

    // For testing
    fun overrideRemoteTest(context: Context, newTest: RemoteTest) {
        RemoteConfigUtility
            .instance
            .config
            .setUpTestsFromSavedDebug(context, newTest)
    }

    // Get counter from library for a placement
    fun getLibraryCounterForPlacement(placement: PlacementCheckAction): Int {
        return UserSubStatus
            .instance
            .getCounterForPlacement(placement)
    }


    // Updates counter from library for a placement
    fun updateLibraryCounterForPlacement(placement: PlacementCheckAction, value: Int) {
        UserSubStatus
            .instance
            .updateCounterForPlacement(
                dornetiaAction = placement,
                value = value
            )
    }

    //endregion Monetization

    //endregion


}
