/*
 * Optional Zendesk settings; both fields default to null when absent.
 */
package com.quanorex.SMFlowsAndroid.monetization

data class SupportConfig(
    val zendeskAppName: String? = null,
    val zendeskEnabled: Boolean? = null,
)
