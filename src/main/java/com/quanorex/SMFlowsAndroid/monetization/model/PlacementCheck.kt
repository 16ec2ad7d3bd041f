/*
 * Three placement names, spelled like the values PlacementCheckAction's factory methods use.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

enum class PlacementCheck {
    after_splash,
    after_splash_with_onboarding,
    after_onboarding
}
