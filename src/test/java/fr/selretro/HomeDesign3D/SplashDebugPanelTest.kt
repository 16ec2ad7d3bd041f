package fr.selretro.HomeDesign3D

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The splash's debug panel, shown by a document that doesn't hide the test labels and, as the
 * shipped one, asks for the Dornetia onboarding; a user who saw the onboarding on an earlier run.
 */
@RunWith(RobolectricTestRunner::class)
class SplashDebugPanelTest {
    companion object {
        /**
         * hideTestLabels false is what brings the DBG entry onto the splash.
         */
        @BeforeClass @JvmStatic fun document() = AppRun.document("""{"hideTestLabels": false, "useDornetiaOnboarding": true}""")
    }

    private fun shows(vararg texts: String) = AppRun.runFor(5_000) { AppRun.texts().containsAll(texts.toList()) }

    private fun status() = AppRun.texts().single { it.startsWith("(build_") }

    @Test
    fun flipsRefreshAndResetChangeTheLabelsAndTheStatus() {
        // commit, not apply, so the flag is written before the launch reads it.
        AppRun.app.getSharedPreferences("smflows_app_data", 0).edit().putBoolean("didSeeOnboarding", true).commit()
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { "DBG" in AppRun.texts() })
        AppRun.tap("DBG")
        assertTrue(shows("IsAppFree: no", "ForceRestore: no", "Pro: no", "didAssign5b: true"))
        assertTrue(status().contains("dornetiaPro: false"))
        assertTrue(status().contains("onboardingSeen host (true)"))

        AppRun.tap("IsAppFree: no")
        AppRun.tap("ForceRestore: no")
        AppRun.tap("Pro: no")
        // A flip shows its label at once in another form ("IsAppFree yes", no colon); the colon
        // forms only come back after Refresh.
        assertTrue(shows("IsAppFree yes", "ForceRestore yes", "Pro: yes"))
        AppRun.tap("Refresh")
        assertTrue(shows("IsAppFree: yes", "ForceRestore: yes", "isAppFree = yes", "forceRestore = yes"))
        // The Pro flip reaches the SDK's status: dornetiaPro true.
        assertTrue(status().contains("dornetiaPro: true"))

        // The third long-press on the status wipes the saved monetization state and the host's
        // onboarding flag: Continue shows a free user the onboarding paywall again.
        repeat(3) { AppRun.tap(status(), long = true) }
        // Taps left at 0 after the third long-press: the reset has run.
        assertEquals("Monetization/Review/Onboarding reset in taps: 0", ShadowToast.getTextOfLatestToast())
        AppRun.tap("Refresh")
        // The reset clears didAssign5b but leaves Pro on; the tap below turns it off so Continue
        // sees a free user.
        assertTrue(shows("didAssign5b: false", "Pro: yes"))
        AppRun.tap("Pro: yes")
        AppRun.tap("Continue")
        assertEquals("after_splash_with_onboarding", AppRun.closePaywall())
    }
}
