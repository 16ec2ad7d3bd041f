/*
 * Describes a named placement with an enabled flag and optional count, plus a fixed fallback list.
 */
package com.quanorex.SMFlowsAndroid.monetization

data class RemotePlacement(
    val name: String = "",
    val enabled: Boolean = false,
    // -1 marks a placement that isn't dynamic.
    val count: Int = -1,
) {
    fun dynamicPlacement(): Boolean = count != -1

    fun wasEnabled(): Boolean = enabled

    companion object {
        /**
         * Fallback with two of three placements enabled, each with count -1, so none is dynamic.
         */
        fun offlineDefaultList(): List<RemotePlacement> {
            return listOf(
                RemotePlacement(name = "after_splash", enabled = true),
                RemotePlacement(name = "after_splash_with_onboarding", enabled = false),
                RemotePlacement(name = "after_onboarding", enabled = true),
            )
        }
    }
}
