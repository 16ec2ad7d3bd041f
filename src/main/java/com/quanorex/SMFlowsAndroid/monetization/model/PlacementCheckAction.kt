/*
 * Describes one placement check: its string value, optional extra parameters, a blocked or
 * not-blocked status and an optional map of dynamic parameter counts. Status starts NOT_BLOCKED
 * and is set from either an SDK PresentationResult or a plain boolean; isBlocked reads it back.
 * The dynamic map changes only if the caller passed one at construction; with null, updates do
 * nothing and lookups use defaults. Factory methods build the three known placements; two also
 * carry an event_name parameter equal to their value.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

import com.dornetia.sdk.paywall.presentation.result.PresentationResult

class PlacementCheckAction(
    val value: String,
    val extraParams: Map<String, Any>? = null,
    var initStatus: PlacementStatus = PlacementStatus.NOT_BLOCKED,
    var checkingDynamicParameter: MutableMap<String, Int>? = null
) {
    val valueName get() = value
    override fun toString(): String {
        return "DornetiaCheckAction: ${value} ${initStatus};; DynamicKeys-> ${(checkingDynamicParameter ?: emptyMap()).keys.joinToString()} DynamicValues-> ${(checkingDynamicParameter ?: emptyMap()).values.joinToString()}"
    }

    fun shouldCheckDynamicParam(): Boolean {
        return checkingDynamicParameter != null
    }

    fun setupDynamicParameterCount(entry: Map<String, Int>) {
        // Only the first key of entry is stored; an empty entry throws NoSuchElementException, and
        // a null map makes this a no-op.
        checkingDynamicParameter?.put(entry.keys.first(), entry[entry.keys.first()]!!)
    }

    fun setStatus(presentationResult: PresentationResult?) {
        // Only a Paywall result counts as blocked; null or any other result resets the status to
        // NOT_BLOCKED.
        if (presentationResult is PresentationResult.Paywall) {
            initStatus = PlacementStatus.BLOCKED
        } else {
            initStatus = PlacementStatus.NOT_BLOCKED
        }
    }

    fun setStatusNative(blocked: Boolean) {
        initStatus = if (blocked) PlacementStatus.BLOCKED else PlacementStatus.NOT_BLOCKED
    }

    val isBlocked: Boolean get() {
        return initStatus == PlacementStatus.BLOCKED
    }

    fun getDynamicParameterToCheck(key: String): Int {
        // Falls back to 100_000 when the map is null or lacks the key.
        return checkingDynamicParameter?.get(key) ?: 100_000
    }

    val dynamicParameter: Map.Entry<String, Int>? get() {
        return checkingDynamicParameter?.entries?.firstOrNull()
    }


    companion object {
        fun afterSplashPaywall(): PlacementCheckAction {
            return PlacementCheckAction(value = "after_splash")
        }

        fun afterSplashPaywallAndOnboarding(): PlacementCheckAction {
            return PlacementCheckAction(
                value = "after_splash_with_onboarding",
                extraParams = mapOf("event_name" to "after_splash_with_onboarding")
            )
        }

        fun afterOnboarding(): PlacementCheckAction {
            return PlacementCheckAction(
                value = "after_onboarding",
                extraParams = mapOf("event_name" to "after_onboarding")
            )
        }
    }
}
