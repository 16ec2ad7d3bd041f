/*
 * Decides whether the user has premium access by combining two monetization sources, a
 * Dornetia-backed interface and a native implementation, with a flag cached in shared preferences.
 * initMonetizationInterface chooses the active interface. With Dornetia enabled it starts Dornetia
 * first and native from inside Dornetia's callback; native becomes the active interface and
 * callback target only when Dornetia fails. userIsPro caches its first answer in
 * offlineSubscriptionPro and persists it, while ownership detection, restore and the testing
 * helpers write the same preference keys. Placement checks and purchase flows are forwarded to the
 * active interface, optionally after their dynamic parameter is rewritten from counters kept in a
 * separate preferences file.
 */
package com.quanorex.SMFlowsAndroid.monetization

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Log

import androidx.fragment.app.FragmentManager

import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.ProReason
import com.quanorex.SMFlowsAndroid.monetization.implementations.NativeMonetization
import com.quanorex.SMFlowsAndroid.monetization.implementations.DornetiaUtility
import com.quanorex.SMFlowsAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.SMFlowsAndroid.monetization.interfaces.MonetizationInterface
import com.quanorex.SMFlowsAndroid.monetization.interfaces.SubStatus
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationInitData
import com.quanorex.SMFlowsAndroid.monetization.model.NativePaywallEventInfo
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction
import com.quanorex.SMFlowsAndroid.onboarding.OnBoardingUtility
import com.quanorex.SMFlowsAndroid.review.ReviewManager
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import com.dornetia.sdk.paywall.presentation.CustomCallback
import com.dornetia.sdk.paywall.presentation.CustomCallbackResult

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserSubStatus {

    val tag = "UserSubscriptions"

    /*Dornetia can either check offline or online
    The Offline check relies on saving the user's subscription status in the offline_sub_value in config shared prefs
     */

    var offlineSubscriptionPro: Boolean? = null
    /**
     * Holds offline_sub_value, forceRestored and firstTimeInstall. Only checkOfflinePro assigns
     * it, and every read or write below goes through ?., so until then those steps are skipped.
     */
    var configSharedPrefs: SharedPreferences? = null
    /**
     * One Int per placement, keyed by the action's valueName. It is assigned on every
     * initMonetizationInterface call, whether or not library counters are enabled.
     */
    var placementsInternalSharedPrefs: SharedPreferences? = null
    /**
     * When true, placement actions that ask for a dynamic parameter get their count replaced by
     * the stored counter before any check or paywall.
     */
    var useLibraryInternalCounters = false

    var initCallbackInterface: InitCallbackInterface? = null

    /**
     * True only when both sources report UNKNOWN. A null monetizationInterface never equals
     * UNKNOWN, so with no active interface this stays false.
     */
    private val isUnknown: Boolean
        get() = monetizationInterface?.subscriptionStatus() == SubStatus.UNKNOWN
                && nativeMonetizationStatus() == SubStatus.UNKNOWN

    /**
     * Active in either source is enough. Dornetia and native monetization can both be running, so
     * one confirming is sufficient.
     */
    private val isPremium: Boolean
        get() = monetizationInterface?.subscriptionStatus() == SubStatus.ACTIVE
                || nativeMonetizationStatus() == SubStatus.ACTIVE

    /**
     * Besides returning the stored offline flag (false when absent), this binds configSharedPrefs,
     * which the prefs-based paths below depend on.
     */
    fun checkOfflinePro(context: Context): Boolean {
        configSharedPrefs = context.getSharedPreferences("config_shared", Context.MODE_PRIVATE)
        return configSharedPrefs?.getBoolean("offline_sub_value", false) ?: false
    }

    /**
     * -1 means unknown. userFirstInstallDate fills it in, and afterInitCompleted and the debug
     * string read it.
     */
    var firstInstallTimestamp: Long = -1

    fun initMonetizationInterface(
        application: Application, usingDornetia: Boolean,
        initCallbackInterface: InitCallbackInterface,
        useLibraryToManagePlacementsCounters: Boolean = false,
        dornetiaChecksOffline: Boolean = true
    ) {
        // Kept so that onOwnershipDetected and initDornetiaForRebind can report subscription
        // updates after init.
        this.initCallbackInterface = initCallbackInterface
        placementsInternalSharedPrefs =
            application.getSharedPreferences("lib_inter_counters", Context.MODE_PRIVATE)
        useLibraryInternalCounters = useLibraryToManagePlacementsCounters
        if (usingDornetia) {
            // Compared with the native init data, this passes an empty handler where native passes
            // onOwnershipDetected, and adds userIsPro as a final callback.
            val initData = MonetizationInitData(
                application,
                dornetiaChecksOffline,
                { didInit ->
                    if (didInit) {
                        // The interface is assigned before userFirstInstallDate because that
                        // method grants status through monetizationInterface. On failure,
                        // monetizationDone is not sent here; the native init reports it instead.
                        monetizationInterface = DornetiaUtility.getInstance()
                        userFirstInstallDate(application)
                        initCallbackInterface.monetizationDone(true)
                    }
                    // Native monetization is always started as well. When Dornetia succeeded it
                    // gets a null callback, so monetizationDone is reported once and native
                    // subscription updates are not forwarded. When Dornetia failed, native takes
                    // over the callback.
                    initNativeMonetization(
                        application,
                        if (didInit) null else initCallbackInterface,
                        dornetiaChecksOffline
                    )
                },
                { initCallbackInterface.onSubscriptionUpdate(it) },
                { },
                this::forceProFromRestore,
                this::userIsPro
            )
            // Native init starts only inside the callback above, so native always begins after
            // Dornetia has reported its result.
            DornetiaUtility.getInstance().init(initData)

        } else {
            //Init native monetization
            initNativeMonetization(application, initCallbackInterface, dornetiaChecksOffline)
        }
    }

    /**
     * A null callback marks native as the secondary source: it still runs and can detect
     * ownership, but it never replaces the active interface or reports init.
     */
    private fun initNativeMonetization(
        application: Application,
        _initCallbackInterface: InitCallbackInterface?,
        dornetiaChecksOffline: Boolean
    ) {
        val initData = MonetizationInitData(
            application, dornetiaChecksOffline,
            {
                // Native becomes the active interface only when it is the fallback. With a null
                // callback, a successful native init leaves Dornetia in place.
                if (it && _initCallbackInterface != null) {
                    monetizationInterface = NativeMonetization.getInstance()
                    userFirstInstallDate(application)
                    _initCallbackInterface.monetizationDone(true)
                } else {
                    // With a null callback, a failed or successful secondary init stays silent.
                    // With a callback, a failed native init reports monetizationDone(false).
                    _initCallbackInterface?.monetizationDone(false)
                }
            },
            if (_initCallbackInterface != null) { {
                _initCallbackInterface.onSubscriptionUpdate(
                    it
                )
            } } else null,
            { onOwnershipDetected(it) },
            this::forceProFromRestore
        )
        NativeMonetization.getInstance().init(initData)
    }


    /**
     * Grants ACTIVE (OfflineCheck) when the app was first installed before the remote old-users
     * date. For example, an install timestamp earlier than that date leads to
     * updateSubscriptionStatus(ACTIVE), and a later one changes nothing.
     */
    fun userFirstInstallDate(context: Context) {
        // Is user before a certain date
        try {
            // Skipped in monetization debug mode or when remote config has no old-users date.
            if (SmFlowManager.getInstance()
                    .monetizationDebug() || !RemoteConfigUtility.getInstance().hasOldUsersDate()
            ) {
                return
            }
            // A stored value wins over PackageManager, so the timestamp stays stable once saved.
            if (configSharedPrefs?.contains("firstTimeInstall") == true) {
                firstInstallTimestamp = configSharedPrefs?.getLong("firstTimeInstall", -1) ?: -1
            } else {
                // If configSharedPrefs is still null, the PackageManager value is used but not
                // saved.
                val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                firstInstallTimestamp = info.firstInstallTime
                configSharedPrefs?.edit()?.let {
                    it.putLong("firstTimeInstall", firstInstallTimestamp)
                    it.commit()
                }
            }
            // A stored -1 means unknown, so no comparison is made.
            if (firstInstallTimestamp == -1L) return

            // Any exception here, such as a missing package or date, goes to the catch block and
            // only gets logged, leaving the status unchanged.
            if (Date(firstInstallTimestamp).before(RemoteConfigUtility.getInstance().getOldUsersInstallDate()!!)) {
                LogUtility.log(this, "$firstInstallTimestamp; ${Date(firstInstallTimestamp)}")
                monetizationInterface?.updateSubscriptionStatus(SubStatus.ACTIVE, ProReason.OfflineCheck())
            }
        } catch (e: java.lang.Exception) {
            LogUtility.error(this, e)
        }
    }

    private fun nativeMonetizationStatus(): SubStatus {
        return NativeMonetization.getInstance().subscriptionStatus()
    }

    /**
     * The cache is filled only on the first call. It takes the live premium state, and if both
     * sources are UNKNOWN it falls back to the stored flag; otherwise it saves that state. For
     * example, with native INACTIVE and Dornetia UNKNOWN, false is cached and stored, but a later
     * call still returns true once either source turns ACTIVE, because isPremium is re-read each
     * time.
     */
    fun userIsPro(): Boolean {
        if (offlineSubscriptionPro == null) {
            offlineSubscriptionPro = isPremium
            if (isUnknown) {
                offlineSubscriptionPro = configSharedPrefs?.getBoolean("offline_sub_value", false)
            } else {
                configSharedPrefs?.edit()?.let { it ->
                    it.putBoolean("offline_sub_value", offlineSubscriptionPro?: false)
                    it.apply()
                }
            }
        }
        LogUtility.log(this, "Pro? $isPremium offline->$offlineSubscriptionPro")
        return isPremium || offlineSubscriptionPro == true
    }

    /**
     * commit writes the flag synchronously, so it survives even if the process ends right after
     * detection.
     */
    fun onOwnershipDetected(productIds: List<String>) {
        offlineSubscriptionPro = true
        configSharedPrefs?.edit()?.let { it ->
            it.putBoolean("offline_sub_value", true)
            it.commit()
        }
        // Native is the source that detected the ownership, so it is not told again. Only a
        // different active interface, such as Dornetia, is updated.
        if (monetizationInterface != null && monetizationInterface != NativeMonetization.getInstance()) {
            // Native reported this ownership, so only a different active interface is told.
            monetizationInterface?.updateSubscriptionStatus(SubStatus.ACTIVE, ProReason.Store(productIds))
        }
        initCallbackInterface?.onSubscriptionUpdate(UserProStatus.fromProStatus(ProReason.Store(productIds)))
    }

    fun initAllPlacements(placements: List<PlacementCheckAction>) {
        monetizationInterface?.initAllPlacements(placements)
    }

    /**
     * Blocked only when the interface says so and the user is not pro. With no interface this
     * returns false. userIsPro first runs inside the log message, so it can fill the cache here.
     */
    fun checkFeatureBlockedOffline(dornetiaAction: PlacementCheckAction): Boolean {
        updatePlacementParameterToMatchInternalCounterIfNeeded(dornetiaAction)
        LogUtility.log(
            this,
            "Checking featureBlocked for $dornetiaAction; Pro? ${userIsPro()}"
        )
        return (monetizationInterface?.checkFeatureBlockedOffline(dornetiaAction)
            ?: false) && !userIsPro()
    }

    /**
     * Same rule as the offline check. Here the result is computed before logging, and userIsPro is
     * called twice.
     */
    suspend fun checkFeatureBlockedLive(dornetiaAction: PlacementCheckAction): Boolean {
        updatePlacementParameterToMatchInternalCounterIfNeeded(dornetiaAction)
        val res = (monetizationInterface?.checkFeatureBlockedLive(dornetiaAction)
            ?: false) && !userIsPro()
        LogUtility.log(
            this,
            "Checking featureBlockedLive for $dornetiaAction -> $res; Pro? ${userIsPro()}"
        )
        return res
    }

    /**
     * With no active interface nothing is shown, and onPaywallClose is never invoked.
     */
    fun launchPurchaseFlow(
        fragmentManager: FragmentManager?,
        placementCheckAction: PlacementCheckAction?,
        onPaywallClose: (Boolean) -> Unit = {},
        shouldCallFalseOnCancel: Boolean = false,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)? = null
    ) {
        updatePlacementParameterToMatchInternalCounterIfNeeded(placementCheckAction)
        LogUtility.log(this, "Checking paywall for $placementCheckAction")
        monetizationInterface?.launchPurchaseFlow(
            fragmentManager,
            placementCheckAction,
            onPaywallClose,
            shouldCallFalseOnCancel,
            customCallback
        )
    }

    /**
     * Does nothing unless library counters are on, an action is given, and the action asks for a
     * dynamic parameter.
     */
    private fun updatePlacementParameterToMatchInternalCounterIfNeeded(dornetiaAction: PlacementCheckAction?) {
        if (!useLibraryInternalCounters
            || dornetiaAction == null
            || !dornetiaAction.shouldCheckDynamicParam()
        ) return
        val dynamicParameter = dornetiaAction.dynamicParameter
        // The counter is read under valueName, but it is written under the dynamic parameter's key
        // when one exists. For example, a stored count of 3 becomes the map {key: 3}.
        val key = dynamicParameter?.key ?: dornetiaAction.valueName
        dornetiaAction.setupDynamicParameterCount(
            mapOf(
                key to getCounterForPlacement(
                    dornetiaAction
                )
            )
        )
    }

    /**
     * Actions that share a valueName share one counter. commit makes the new value visible to the
     * next check right away.
     */
    fun updateCounterForPlacement(dornetiaAction: PlacementCheckAction, value: Int) {
        placementsInternalSharedPrefs?.edit()?.let {
            it.putInt(dornetiaAction.valueName, value)
            it.commit()
        }
    }

    /**
     * Placements never counted, or a missing prefs file, read as 0.
     */
    fun getCounterForPlacement(dornetiaAction: PlacementCheckAction): Int {
        return placementsInternalSharedPrefs?.getInt(dornetiaAction.valueName, 0) ?: 0
    }

    fun callOnPaywallDismissCallback() {
        monetizationInterface?.callbackOnPaywallDismiss()
    }

    ///////////////
    //// Testing
    ///////////////
    fun forceProFromTest() {
        // Changes only the active interface's status. The offline cache and prefs are untouched.
        monetizationInterface?.updateSubscriptionStatus(SubStatus.ACTIVE, ProReason.OfflineCheck())
    }

    /**
     * Clears both persisted flags, so afterInitCompleted will not re-grant pro on a later launch.
     * Native is reset as well, even when Dornetia is active.
     */
    fun forceFreeFromTest() {
        offlineSubscriptionPro = false
        configSharedPrefs?.edit()?.let {
            it.putBoolean("offline_sub_value", false)
            it.putBoolean("forceRestored", false)
            it.commit()
        }
        monetizationInterface?.updateSubscriptionStatus(SubStatus.INACTIVE, ProReason.None())
        NativeMonetization.getInstance().forceFreeForTesting()
    }

    /**
     * The forceRestored flag makes afterInitCompleted grant pro again on later launches.
     */
    fun forceProFromRestore() {
        configSharedPrefs?.edit()?.let {
            it.putBoolean("forceRestored", true)
            it.commit()
        }
        monetizationInterface?.updateSubscriptionStatus(SubStatus.ACTIVE, ProReason.OfflineCheck())
    }

    fun userWasRestoredToPro(): Boolean {
        return configSharedPrefs?.getBoolean("forceRestored", false) ?: false
    }

    //Testing DATA
    fun getDornetiaDebugString(): String {
        // Dornetia-only fields show "---" when the native interface is active.
        val seedValue = if (usingDornetia()) (Dornetia.instance.userAttributes["seed"] as? Number)?.toInt() else "---"
        // These values are Any because the branches mix Boolean or Int with a string.
        val isPro = if (usingDornetia()) Dornetia.instance.subscriptionStatus.value is SubscriptionStatus.Active else "---"
        val build = SmFlowManager.getInstance().getAppVersion()
        // When the install time is unknown, -1 renders as one millisecond before the Unix epoch.
        val appInstall = Date(firstInstallTimestamp)
        val nativeIsPro = NativeMonetization.getInstance().currentProState().subIsActive()
        val shouldShowWebOnboarding = OnBoardingUtility.getInstance().didShowWebOnboarding.not()
        val restored = userWasRestoredToPro()
        val showedRate = ReviewManager.getInstance().didRateApp
        val reviewMultiples = RemoteConfigUtility.getInstance().reviewMultipleOn()
        return "(build_$build) " +
                "seed -> $seedValue" +
                "\nPro -> oldInstallTime: $appInstall" +
                "\n ; dornetiaPro: $isPro " +
                "\n; nativePro: $nativeIsPro " +
                "\nshouldShowWebOnboarding ($shouldShowWebOnboarding) " +
                "\nrestoreToPro: $restored " +
                "\ndidShowRate ($showedRate) " +
                "\nreviewMultiples: $reviewMultiples " +
                "\n"
    }

    /**
     * Runs its checks on the main dispatcher. Pro is granted when the remote appIsFree test reads
     * "yes", when the user was restored, or when remote config says this user should not be
     * monetized. It returns the interface's own result, or "" with no interface.
     */
    suspend fun afterInitCompleted(): String {
        AnalyticsUtils.getInstance().attachExtraPropertiesAfterInit()
        withContext(Dispatchers.Main) {
            if (RemoteConfigUtility.getInstance()
                    .readRemoteTestValue(RemoteTest.appIsFree())?.value == "yes" || userWasRestoredToPro()
            ) {
                Log.d(this.javaClass.name, "Setting free from test")
                forceProFromTest()
            }
            // True only when the install time is known and earlier than the remote date. A missing
            // date gives false.
            val isOldUser = RemoteConfigUtility.getInstance().getOldUsersInstallDate()?.let { installDate ->
                if (firstInstallTimestamp != -1L && Date(firstInstallTimestamp).before(installDate)) {
                    true
                } else false
            } ?: false
            if (!RemoteConfigUtility.getInstance().shouldMonetizeUser(SmFlowManager.getInstance().userIsOld() || isOldUser)) {
                forceProFromTest()
            }
        }
        return monetizationInterface?.afterInitCompleted() ?: ""
    }

    /**
     * This reflects the active interface, not the usingDornetia argument, so it is false when
     * Dornetia init failed.
     */
    fun usingDornetia() = monetizationInterface is DornetiaUtility

    /**
     * Clearing the cache makes the next userIsPro recompute from the live sources.
     */
    fun resetForTesting() {
        offlineSubscriptionPro = null
        firstInstallTimestamp = -1
    }

    /**
     * Set by the init callbacks or setMonetizationInterface, and null until one of them runs.
     */
    var monetizationInterface : MonetizationInterface? = null

    companion object {
        /**
         * A single shared instance, so cached status and interfaces are shared by every caller.
         */
        @JvmField val instance = UserSubStatus()
        fun getInstance() = instance
    }

    internal fun setMonetizationInterface(newInterface : MonetizationInterface) {
        monetizationInterface = newInterface
    }

    /**
     * Does not change monetizationInterface itself; onDone only receives Dornetia's init result.
     */
    internal fun initDornetiaForRebind(application: Application, onDone: (Boolean) -> Unit) {
        // Reuses the offline-check setting of the existing Dornetia instance, so rebinding keeps
        // the same mode.
        val initData = MonetizationInitData(
            application, DornetiaUtility.getInstance()
                .isUsingOfflineChecks, onDone,
            { initCallbackInterface?.onSubscriptionUpdate(it) },
            { },
            this::forceProFromRestore,
            { userIsPro() }
        )
        DornetiaUtility.getInstance().init(initData)
    }

    /**
     * Throws if the active interface is not NativeMonetization, including when it is null.
     */
    fun nativeMonetization() = monetizationInterface as NativeMonetization

    /**
     * Dornetia restores directly. Otherwise a native restore event goes through handleEvent, which
     * does nothing while no interface is set.
     */
    fun restorePurchase() {
        if (usingDornetia()) {
            (monetizationInterface as DornetiaUtility).restorePurchase()
        } else {
            monetizationInterface?.handleEvent(MonetizationEventWrapper.fromNativePaywallEventInfo(NativePaywallEventInfo.forRestore()))
        }
    }

    /**
     * Deep links are handled only by Dornetia. Under native monetization the URI is just logged.
     */
    fun handleQr(uri: Uri) {
        if (usingDornetia()) {
            (monetizationInterface as DornetiaUtility).handleDeepLink(uri)
        } else {
            LogUtility.warning(this, "Not using dornetia. Can't handle $uri")
        }
    }
}
