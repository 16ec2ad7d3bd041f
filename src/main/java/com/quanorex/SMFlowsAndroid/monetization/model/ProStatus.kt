/*
 * Holds purchase and subscription flags, all false by default; active() sets only subActive to
 * true.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

data class ProStatus(
    val refreshPurchasedPro: Boolean = false,
    val proPurchased: Boolean = false,
    val subActive: Boolean = false,
) {
    fun subIsActive(): Boolean {
        return subActive
    }
    companion object {
        fun active(): ProStatus {
            return ProStatus(subActive = true)
        }
    }
}
