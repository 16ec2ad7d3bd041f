/*
 * Blocked or not-blocked state held by PlacementCheckAction.initStatus.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

enum class PlacementStatus {
    BLOCKED,
    NOT_BLOCKED
}
