// Stand-in for the Dornetia paywall SDK, which no registry serves: configure always succeeds, the
// subscription status starts Inactive and only setSubscriptionStatus changes it, a placement
// presents the plain DornetiaPaywallActivity unless the status is Active, restore finds nothing,
// and paywall open/close events reach the delegate.
package com.dornetia.sdk

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dornetia.sdk.analytics.dornetia.DornetiaEvent
import com.dornetia.sdk.analytics.dornetia.DornetiaEventInfo
import com.dornetia.sdk.config.models.ConfigurationStatus
import com.dornetia.sdk.config.options.DornetiaOptions
import com.dornetia.sdk.delegate.DornetiaDelegate
import com.dornetia.sdk.logger.LogLevel
import com.dornetia.sdk.misc.ActivityProvider
import com.dornetia.sdk.models.assignment.ConfirmedAssignment
import com.dornetia.sdk.models.entitlements.Entitlements
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import com.dornetia.sdk.paywall.presentation.PaywallCloseReason
import com.dornetia.sdk.paywall.presentation.PaywallInfo
import com.dornetia.sdk.paywall.presentation.PaywallPresentationHandler
import com.dornetia.sdk.paywall.presentation.result.PaywallResult
import com.dornetia.sdk.paywall.presentation.result.PresentationResult
import com.dornetia.sdk.paywall.view.DornetiaPaywallActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Dornetia private constructor() {
    companion object {
        val instance = Dornetia()

        var initialized = false
            private set

        fun configure(
            applicationContext: Application,
            apiKey: String,
            options: DornetiaOptions? = null,
            activityProvider: ActivityProvider? = null,
            completion: ((Result<Unit>) -> Unit)? = null,
        ) {
            instance.application = applicationContext
            instance.options = options ?: DornetiaOptions()
            instance.activityProvider = activityProvider
            initialized = true
            instance.log("configured (api key of ${apiKey.length} chars)")
            instance.state.value = ConfigurationStatus.Configured
            completion?.invoke(Result.success(Unit))
        }
    }

    internal class Presentation(val info: PaywallInfo, val handler: PaywallPresentationHandler?)

    private var application: Application? = null
    private var options = DornetiaOptions()
    private var activityProvider: ActivityProvider? = null
    private val state = MutableStateFlow(ConfigurationStatus.Pending)
    private val status = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.Inactive)
    private val presentations = mutableMapOf<Int, Presentation>()
    private var lastPresentationId = 0
    internal var userId: String? = null

    var delegate: DornetiaDelegate? = null
    val configurationStateListener: StateFlow<ConfigurationStatus> = state
    val subscriptionStatus: StateFlow<SubscriptionStatus> = status
    val entitlements = Entitlements(status)
    val userAttributes: Map<String, Any?> = emptyMap()

    fun setSubscriptionStatus(status: SubscriptionStatus) {
        log("subscription status -> $status")
        this.status.value = status
    }

    /** Forgets the identified user; the subscription status is kept. */
    fun reset() {
        log("reset (user ${userId ?: "anonymous"})")
        userId = null
    }

    /** No experiments run here, so there is nothing to confirm. */
    suspend fun confirmAllAssignments(): Result<List<ConfirmedAssignment>> = Result.success(emptyList())

    /** No deep link opens a paywall here: false. */
    fun handleDeepLink(uri: Uri): Result<Boolean> {
        log("deep link $uri: no paywall for it")
        return Result.success(false)
    }

    /** There is no store behind this stand-in: nothing is restored and the status is unchanged. */
    suspend fun restorePurchases(): Result<Boolean> {
        log("restorePurchases: nothing to restore")
        return Result.success(false)
    }

    internal fun presentationResult(placement: String): PresentationResult {
        val result = if (status.value is SubscriptionStatus.Active) PresentationResult.UserIsSubscribed else PresentationResult.Paywall
        log("presentation result of $placement: $result")
        return result
    }

    internal fun present(placement: String, handler: PaywallPresentationHandler?) {
        val app = application ?: return log("$placement: not configured, no paywall shown")
        Handler(Looper.getMainLooper()).post {
            val id = ++lastPresentationId
            presentations[id] = Presentation(PaywallInfo(placement, placement, placement, null, PaywallCloseReason.None), handler)
            val host = activityProvider?.getCurrentActivity()
            val intent = Intent(host ?: app, DornetiaPaywallActivity::class.java)
                .putExtra(DornetiaPaywallActivity.EXTRA_PRESENTATION_ID, id)
            if (host != null) host.startActivity(intent) else app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    internal fun paywallInfo(id: Int): PaywallInfo? = presentations[id]?.info

    internal fun paywallOpened(id: Int) {
        val p = presentations[id] ?: return
        track(DornetiaEvent.PaywallOpen(p.info))
        p.handler?.presentHandler?.invoke(p.info)
    }

    /** The user closed the paywall without buying: a declined paywall. */
    internal fun paywallClosed(id: Int) {
        val p = presentations.remove(id) ?: return
        val info = p.info.copy(closeReason = PaywallCloseReason.ManualClose)
        track(DornetiaEvent.PaywallClose(info))
        p.handler?.dismissHandler?.invoke(info, PaywallResult.Declined)
    }

    private fun track(event: DornetiaEvent) {
        log("event ${event.rawName}")
        delegate?.handleDornetiaEvent(DornetiaEventInfo(event))
    }

    internal fun log(text: String) {
        if (options.logging.level <= LogLevel.info) Log.i("Dornetia", text)
    }
}
