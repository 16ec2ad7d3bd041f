package com.quanorex.SMFlowsAndroid.splash

import android.app.Application
import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.onboarding.OnBoardingUtility
import com.dornetia.sdk.Dornetia

import kotlinx.coroutines.delay

/**
 * Performs the debug reset:
 * - wipeDebugPrefs(ctx)
 * - OnBoardingUtility.saveOnboardingShown(false)
 * - Dornetia.reset() if using Dornetia
 * - SmFlowManager.resetAll() or resetForTesting(app)
 * Then refreshes labels, once right away and once after a short delay.
 */
suspend fun SplashView.debugReset(
    ctx: Context?,
    app: Application?,
    buttonToggleProState: MutableState<String>,
    buttonToggleIsFreeState: MutableState<String>,
    buttonToggleForceRestoreState: MutableState<String>,
    debugString: MutableState<String>,
    refreshKey: MutableIntState
) {
    // 1) Wipe debug prefs
    if (ctx != null) wipeDebugPrefs(ctx)

    // 2) Reset onboarding flag and flow state
    OnBoardingUtility.getInstance().saveOnboardingShown(false)
    // When an Application is given, only resetForTesting runs. The Dornetia reset and resetAll
    // are skipped on this path.
    if (app != null) {
        SmFlowManager.getInstance().resetForTesting(app)
    } else {
        // otherwise reset Dornetia if in use, then all flow state
        if (UserSubStatus.getInstance().usingDornetia()) {
            // Runs only when the Dornetia flag is on, so the SDK instance is never touched
            // otherwise.
            Dornetia.instance.reset()
        }
        SmFlowManager.getInstance().resetAll()
    }

    // 3) Update labels immediately and again after a short delay
    refreshLabels(
        buttonToggleProState,
        buttonToggleIsFreeState,
        buttonToggleForceRestoreState,
        debugString,
        this,
        refreshKey
    )
    // The second refresh, 600 ms later, picks up state that finishes updating after the reset
    // calls return.
    delay(600)
    refreshLabels(
        buttonToggleProState,
        buttonToggleIsFreeState,
        buttonToggleForceRestoreState,
        debugString,
        this,
        refreshKey
    )
}
