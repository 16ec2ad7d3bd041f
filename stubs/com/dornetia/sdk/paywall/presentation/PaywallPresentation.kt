// Stand-in for the Dornetia paywall SDK's placement presentation, which no registry serves:
// register() runs the feature at once when the status is Active, otherwise it presents the plain
// DornetiaPaywallActivity, whose close is reported to the handler as a declined paywall.
package com.dornetia.sdk.paywall.presentation

import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.models.assignment.Experiment
import com.dornetia.sdk.paywall.presentation.result.PaywallResult
import com.dornetia.sdk.paywall.presentation.result.PresentationResult

data class PaywallInfo(
    val identifier: String,
    val name: String,
    val presentedByEventWithName: String?,
    val experiment: Experiment?,
    val closeReason: PaywallCloseReason,
)

sealed class PaywallCloseReason {
    data object None : PaywallCloseReason()
    data object ManualClose : PaywallCloseReason()
    data object ForNextPaywall : PaywallCloseReason()
}

class CustomCallback(val name: String)

class CustomCallbackResult private constructor(val data: Map<String, Any>?) {
    companion object {
        fun success(data: Map<String, Any>? = null) = CustomCallbackResult(data)
    }
}

class PaywallPresentationHandler {
    internal var presentHandler: ((PaywallInfo) -> Unit)? = null
    internal var dismissHandler: ((PaywallInfo, PaywallResult) -> Unit)? = null
    // The plain paywall has no custom actions, so this is kept but never called.
    internal var customCallbackHandler: (suspend (CustomCallback) -> CustomCallbackResult)? = null

    fun onPresent(handler: (PaywallInfo) -> Unit) {
        presentHandler = handler
    }

    fun onDismiss(handler: (PaywallInfo, PaywallResult) -> Unit) {
        dismissHandler = handler
    }

    fun onCustomCallback(handler: suspend (CustomCallback) -> CustomCallbackResult) {
        customCallbackHandler = handler
    }
}

fun Dornetia.register(
    placement: String,
    params: Map<String, Any>? = null,
    handler: PaywallPresentationHandler? = null,
    feature: (() -> Unit)? = null,
) {
    if (presentationResult(placement) is PresentationResult.Paywall) present(placement, handler) else feature?.invoke()
}
