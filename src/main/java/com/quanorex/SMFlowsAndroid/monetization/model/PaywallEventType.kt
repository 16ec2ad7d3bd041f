/*
 * Lists the paywall event kinds: open, close, transaction stages and restore.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

enum class PaywallEventType {
    PAYWALL_OPEN,
    PAYWALL_CLOSE,
    TRANSACTION_START,
    TRANSACTION_FAIL,
    TRANSACTION_ABANDONED,
    TRANSACTION_COMPlETED,
    RESTORE
}
