package fr.selretro.HomeDesign3D

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ProgressBar
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The splash with the shipped document: what SmFlowsBridge.configureSplash sets, the links, and
 * Continue on a first run (the document sets useDornetiaOnboarding): the overlay, the onboarding
 * paywall, then home with the pro status synced to the core's store.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class SplashTest {
    @Test
    fun continueShowsTheOnboardingPaywallThenLeavesTheSplash() {
        val app = AppRun.app
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { "Continue" in AppRun.texts() })
        val splash = AppRun.top
        // No debug panel: the document hides the test labels.
        assertEquals(listOf("Home Design 3D", "Continue", "Privacy Policy", "Terms and Conditions"),
            AppRun.texts())
        // Native graphics mode makes the screenshot hold real pixels to sample.
        val screen = AppRun.screenshot(File("target/splash.png")).inputStream()
            .use(BitmapFactory::decodeStream)
        val button = AppRun.node("Continue").boundsInWindow
        assertEquals(app.getColor(R.color.smflows_splash_button_color),
            screen.getPixel(button.left.toInt() + 4, button.center.y.toInt()))
        // On this 3x screen the icon (a disc) still takes 18% of the width at most.
        val icon = BitmapFactory.decodeResource(app.resources, R.drawable.smflows_splash_icon).let { it.getPixel(it.width / 2, it.height / 2) }
        val titleTop = AppRun.node("Home Design 3D").boundsInWindow.top.toInt()
        // The widest such row above the title is the disc's width in pixels; a 960 px wide screen,
        // for example, allows at most 172.
        val widest = (0 until titleTop).maxOf { y -> (0 until screen.width).count { screen.getPixel(it, y) == icon } }
        // At least 1, so a missing icon also fails.
        assertTrue("$widest", widest in 1..(screen.width * 0.18).toInt())

        AppRun.tap("Privacy Policy")
        AppRun.runFor(100)
        AppRun.tap("Terms and Conditions")
        AppRun.runFor(100)
        val links = listOf("https://www.app.example/privacy-policy", "https://www.app.example/terms-conditions")
        // Both taps leave the app; their intents must hold these two pages in tap order.
        assertEquals(links, AppRun.outside.map { it.dataString })

        // The core's store is ready: its first sync locks the gold product.
        SmFlowsBridge.onStoreReady()
        AppRun.tap("Continue")
        // The loading overlay covers the splash.
        val root = splash.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The overlay is the content root's second child, with a ProgressBar as its first.
        assertTrue((root.getChildAt(1) as ViewGroup).getChildAt(0) is ProgressBar)
        // The user buys on the paywall, then closes it.
        Dornetia.instance.setSubscriptionStatus(SubscriptionStatus.Active(emptySet()))
        assertEquals("after_splash_with_onboarding", AppRun.closePaywall())
        assertTrue(AppRun.runFor(5_000) { AppRun.top is HD3DActivity && splash.isDestroyed })
        // Closing the onboarding paywall records the onboarding as seen.
        assertTrue(app.getSharedPreferences("smflows_app_data", 0).getBoolean("didSeeOnboarding", false))
        assertTrue(CppBindings.isFeatureUnlocked("freemium_free_to_gold_plus_hd3d_google_play"))
        // The move to home is sent exactly once.
        assertEquals(1, AppRun.sent("ce_splash_move_to_home"))
    }
}
