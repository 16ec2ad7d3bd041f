package com.quanorex.SMFlowsAndroid.splash

import kotlinx.coroutines.delay
import kotlin.system.exitProcess

/**
 * Waits a second, then exits the process.
 */
suspend fun SplashView.debugHalt() {
    // The one-second pause gives pending work and UI updates time to finish before the process
    // ends.
    delay(1000)
    exitProcess(0)
}
