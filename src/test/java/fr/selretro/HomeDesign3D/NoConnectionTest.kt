package fr.selretro.HomeDesign3D

import android.app.AlertDialog
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog

/**
 * No connection when the app starts: SmFlowManager.init shows NoConnectionDialog on the splash;
 * Retry, once connected, runs init again and the splash goes on. The document doesn't ask for the
 * Dornetia onboarding, so this first run gets the after-splash paywall.
 */
@RunWith(RobolectricTestRunner::class)
class NoConnectionTest {
    companion object {
        @BeforeClass @JvmStatic fun offline() {
            // Set in @BeforeClass so the document and the offline network are in place before the
            // app first starts.
            AppRun.document("""{"useDornetiaOnboarding": false}""")
            ShadowConnectivityManager().setDefaultNetworkActive(false)
        }
    }

    @Test
    fun retryOnceConnectedRunsInitAgainAndTheSplashGoesOn() {
        AppRun.launch()
        assertTrue(AppRun.runFor(20_000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(AppRun.app.getString(R.string.no_connection_title), shadowOf(dialog).title)
        // Only the title shows behind the dialog: Continue appears only after an init that
        // succeeds.
        assertEquals(listOf("Home Design 3D"), AppRun.texts())

        // Back online before the tap, so the init that Retry runs can succeed.
        shadowOf(AppRun.app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() && "Continue" in AppRun.texts() })
        assertFalse(dialog.isShowing)
        AppRun.tap("Continue")
        // after_splash, not after_splash_with_onboarding, since the document turns the onboarding
        // off.
        assertEquals("after_splash", AppRun.closePaywall())
        assertTrue(AppRun.runFor(5_000) { AppRun.top is HD3DActivity })
    }
}
