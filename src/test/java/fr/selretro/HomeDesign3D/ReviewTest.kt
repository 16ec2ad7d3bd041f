package fr.selretro.HomeDesign3D

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dornetia.sdk.paywall.view.DornetiaPaywallActivity
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.monetization.RemoteConfigUtility
import com.quanorex.SMFlowsAndroid.review.ReviewManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Review: the core's SmFlowsBridge.reviewTrigger, SmFlowsReviewActivity and the in-house
 * ReviewDialog, with the shipped document's ratingsReviewsConfig (inHouse, leaveReviewMultiple 3,
 * active placements export_3d_click, ...). Play's in-app review answers here that the Play Store is
 * not installed, so no review flow comes back. The splash starts once per process, so the first
 * test (by name) has it on top and the others have the launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewTest {
    private fun startApp() {
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        // An extra second after the flows, so the activity on top has settled.
        AppRun.runFor(1_000)
    }

    /**
     * export_3d_click is one of the document's active review placements.
     */
    private fun reviewIntent() = Intent(AppRun.app, SmFlowsReviewActivity::class.java)
        .putExtra("placement", "export_3d_click").putExtra("force", true)

    /**
     * Only a showing dialog counts: null when no dialog fragment exists or its dialog was
     * dismissed; throws if the activity is not a FragmentActivity.
     */
    private fun dialogOf(activity: Activity): Dialog? = (activity as FragmentActivity).supportFragmentManager
        .fragments.filterIsInstance<DialogFragment>().firstOrNull()?.dialog?.takeIf { it.isShowing }

    /** The composed nodes of the dialog on top (merged as the user sees them) that show a text or a description. */
    private fun dialogNodes(): List<Pair<String, SemanticsNode>> {
        val out = mutableListOf<Pair<String, SemanticsNode>>()
        fun collect(n: SemanticsNode) {
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: n.config.getOrNull(SemanticsProperties.ContentDescription))
                ?.forEach { out += it to n }
            // Depth first, so labels come in tree order, which the label list assert relies on.
            n.children.forEach { collect(it) }
        }
        fun walk(v: View) {
            // Every compose root in the window is walked, not just the first.
            if (v is ViewRootForTest) collect(v.semanticsOwner.rootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Throws if no dialog is showing on top.
        walk(dialogOf(AppRun.top)!!.window!!.decorView)
        return out
    }

    private fun click(label: String) {
        // Invokes the click action directly instead of a touch, then lets half a second pass.
        dialogNodes().first { it.first == label }.second.config[SemanticsActions.OnClick].action!!.invoke()
        AppRun.runFor(500)
    }

    /**
     * With no review flow coming back, Play's request shows only in its log.
     */
    private fun playAsked() = ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("requestInAppReview") }

    @Test
    fun dueTriggerOpensTheReviewActivityWhoseLeaveReviewAsksPlay() {
        startApp()
        val splash = AppRun.top as SmFlowsSplashActivity
        // Two counted triggers leave the count one short of leaveReviewMultiple 3: nothing opens
        // yet.
        SmFlowsBridge.reviewTrigger("new_project_limit") // not an active review placement: not counted
        repeat(2) { SmFlowsBridge.reviewTrigger("export_3d_click") }
        AppRun.runFor(500)
        assertTrue(AppRun.top === splash)
        // The third counted trigger makes the review due.
        SmFlowsBridge.reviewTrigger("export_3d_click")
        assertTrue(AppRun.runFor(2_000) { AppRun.top is SmFlowsReviewActivity && dialogOf(AppRun.top) != null })
        AppRun.runFor(300) // frames come as time passes
        assertEquals("export_3d_click", AppRun.top.intent.getStringExtra("placement"))
        assertTrue(AppRun.top.intent.getBooleanExtra("force", false))
        // Evaluate only: the due popup was not presented on the activity that was on top.
        assertNull(dialogOf(splash))
        // Order follows the semantics walk; the close button appears by its description.
        assertEquals(listOf("Enjoying the app?", "Home Design 3D", "Do you enjoy the app? Your review helps us a lot.",
            "Leave a review", "close review dialog"), dialogNodes().map { it.first })
        // Writes target/review-dialog.png for a visual check and prints its path.
        val shot = AppRun.screenshot(File("target/review-dialog.png"), dialogOf(AppRun.top)!!.window!!.decorView)
        println("review dialog: " + shot.absolutePath)

        click("Leave a review")
        assertNull(dialogOf(AppRun.top))
        assertTrue(playAsked())
        // Play was asked, but with no flow back the manager records no review API call.
        assertFalse(SmFlowManager.instance.reviewApiCalled())
        // Nothing covered the activity, so no return closes it: its watchdog does.
        assertTrue(AppRun.top is SmFlowsReviewActivity)
        // 30 s of main-looper time lets the watchdog fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(AppRun.runFor(500) { AppRun.top === splash })
    }

    @Test
    fun theCloseButtonJustClosesTheDialogAndAMissingPlacementTheActivity() {
        startApp()
        AppRun.start(reviewIntent())
        assertTrue(AppRun.runFor(1_000) { dialogOf(AppRun.top) != null })
        AppRun.runFor(300)
        // "close review dialog" is the close button's description, not a visible text.
        click("close review dialog")
        assertNull(dialogOf(AppRun.top))
        assertFalse(playAsked())

        // No placement extra: the activity finishes at once.
        AppRun.start(Intent(AppRun.app, SmFlowsReviewActivity::class.java))
        assertTrue(AppRun.top.isFinishing)
    }

    @Test
    fun withTheDornetiaMethodTheActivityShowsItsReviewPlacementAndClosesOnItsReturn() {
        startApp()
        val host = AppRun.top
        val rc = RemoteConfigUtility.instance
        // As if the document said reviewMethod "dornetia".
        RemoteConfigUtility::class.java.getDeclaredField("config").apply { isAccessible = true }
            .set(rc, rc.config.copy(ratingsReviewsConfig = rc.config.ratingsReviewsConfig!!.copy(reviewMethod = "dornetia")))
        AppRun.start(reviewIntent())
        assertTrue(AppRun.runFor(1_000) { AppRun.top is DornetiaPaywallActivity })
        // Closing the SDK's paywall must also close the review activity, leaving the host on top.
        AppRun.top.finish()
        assertTrue(AppRun.runFor(1_000) { AppRun.top === host })
    }

    @Test
    fun onceRatedNothingIsDueAndTheActivityClosesAfterTheFallbackGrace() {
        startApp()
        val host = AppRun.top
        // Once rated, even three counted triggers open nothing.
        ReviewManager.instance.didRateApp = true
        repeat(3) { SmFlowsBridge.reviewTrigger("export_3d_click") }
        AppRun.runFor(500)
        assertTrue(AppRun.top === host)

        AppRun.start(reviewIntent())
        // The fallback grace ends between 2,400 and 2,600 ms: not finishing at 2,400, finishing
        // 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_400))
        assertFalse(AppRun.top.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(AppRun.top.isFinishing)
    }
}
