package fr.selretro.HomeDesign3D

import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.monetization.RemoteTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * SmFlowsBridge.showAfterSplashPaywall's other branches with the shipped document, which asks for
 * the Dornetia onboarding: called while the splash is on top, as its Continue calls it.
 */
@RunWith(RobolectricTestRunner::class)
class AfterSplashPaywallTest {
    @Test
    fun returningUserGetsTheAfterSplashPaywallAndWithoutDornetiaThereIsNone() {
        val app = AppRun.app
        AppRun.launch()
        // The splash is up once its Continue button is composed.
        assertTrue(AppRun.runFor(30_000) { "Continue" in AppRun.texts() })
        val splash = AppRun.top
        // The core's store is ready: its first sync locks the gold product.
        SmFlowsBridge.onStoreReady()

        // A user who saw the onboarding on an earlier run.
        app.getSharedPreferences("smflows_app_data", 0).edit().putBoolean("didSeeOnboarding", true).commit()
        var done = 0
        // done counts the callback, which must run exactly once.
        SmFlowsBridge.showAfterSplashPaywall { done++ }
        assertEquals("after_splash", AppRun.closePaywall())
        assertEquals(1, done)
        // Closing the paywall leaves the splash on top; the callback does not close it.
        assertTrue(AppRun.top === splash)

        // Dornetia out of use (paywallMethod inHouse, as the debug panel sets it), and a pro status
        // forced meanwhile: Continue shows no paywall, the store gets pro, the splash closes.
        SmFlowManager.instance.overrideRemoteTest(app, RemoteTest.newTest("paywallMethod", "inHouse"))
        SmFlowManager.instance.forceProForTesting()
        AppRun.tap("Continue")
        // Continue moves to HD3DActivity and the splash finishes and is destroyed.
        assertTrue(AppRun.runFor(5_000) { AppRun.top is HD3DActivity && splash.isDestroyed })
        assertTrue(CppBindings.isFeatureUnlocked("freemium_free_to_gold_plus_hd3d_google_play"))
        assertEquals(1, AppRun.sent("ce_splash_move_to_home"))
    }
}
