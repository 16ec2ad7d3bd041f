// Stand-in for the Dornetia paywall SDK's presentation results, which no registry serves.
package com.dornetia.sdk.paywall.presentation.result

sealed class PresentationResult {
    data object Paywall : PresentationResult()
    data object UserIsSubscribed : PresentationResult()
}

sealed class PaywallResult {
    data object Declined : PaywallResult()
}
