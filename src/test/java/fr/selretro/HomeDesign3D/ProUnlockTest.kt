package fr.selretro.HomeDesign3D

import android.os.Looper
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The pro status in the core's store (the gold product) and the core's Restore button, with the
 * shipped document; only this test's own calls on the Dornetia stand-in make the user pro.
 */
@RunWith(RobolectricTestRunner::class)
class ProUnlockTest {
    private val gold = "freemium_free_to_gold_plus_hd3d_google_play"

    /**
     * Counts every push logged in this test, so the totals below are cumulative.
     */
    private fun pushes() = ShadowLog.getLogsForTag("HD3D").count { it.msg.startsWith("SmFlowsBridge.syncProStatusToStore: pro=") }

    private fun setPro(pro: Boolean) = Dornetia.instance.setSubscriptionStatus(
        if (pro) SubscriptionStatus.Active(emptySet()) else SubscriptionStatus.Inactive)

    @Test
    fun theGoldProductFollowsProOnlyOnAChangeAndRestoreWaitsOrResyncs() {
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        SmFlowsBridge.onStoreReady()
        SmFlowsBridge.syncProStatusToStore()
        // onStoreReady alone logs no push: one push after both calls.
        assertEquals(1, pushes())
        assertFalse(CppBindings.isFeatureUnlocked(gold))
        assertTrue(ShadowLog.getLogsForTag("HD3D").any { it.msg == "SmFlowsBridge: ce_storefront = googlePlay" })

        // Off the main thread restore waits for pro, which arrives a second later.
        var restored = -2
        val core = thread { restored = SmFlowsBridge.restoreSubscription() }
        // The restore must still be waiting when pro arrives a second later.
        Thread.sleep(1_000)
        setPro(true)
        // join makes the thread's write to restored visible here.
        core.join()
        assertEquals(1, restored)
        assertTrue(CppBindings.isFeatureUnlocked(gold))

        // On the main thread it answers at once, then re-syncs a pro that comes later.
        setPro(false)
        assertEquals(0, SmFlowsBridge.restoreSubscription())
        assertFalse(CppBindings.isFeatureUnlocked(gold))
        setPro(true)
        // 1.5 s of main-looper time lets the late pro be re-synced; 4 counts every push since the
        // first sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(4, pushes())
        assertTrue(CppBindings.isFeatureUnlocked(gold))
        // Reassert pushes even when nothing changed: one more, 5.
        SmFlowsBridge.reassertProStatusToStore()
        assertEquals(5, pushes())
    }
}
