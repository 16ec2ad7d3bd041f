// Stand-in for the Dornetia paywall SDK's subscription status and entitlements, which no registry serves.
package com.dornetia.sdk.models.entitlements

import kotlinx.coroutines.flow.StateFlow

data class Entitlement(val id: String, val isActive: Boolean = true)

sealed class SubscriptionStatus {
    data class Active(val entitlements: Set<Entitlement>) : SubscriptionStatus()
    data object Inactive : SubscriptionStatus()
    data object Unknown : SubscriptionStatus()

    val isActive: Boolean get() = this is Active
}

/** The entitlements of the current status: those of Active, else none. */
class Entitlements internal constructor(private val status: StateFlow<SubscriptionStatus>) {
    val all: Set<Entitlement> get() = (status.value as? SubscriptionStatus.Active)?.entitlements ?: emptySet()
}
