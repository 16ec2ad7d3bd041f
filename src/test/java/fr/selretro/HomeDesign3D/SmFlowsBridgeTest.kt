package fr.selretro.HomeDesign3D

import android.os.Looper
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import com.dornetia.sdk.paywall.view.DornetiaPaywallActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * What the C++ core calls on SmFlowsBridge once the app has started with Dornetia in use (the
 * shipped document, with library_objects_click counting 2 instead of 3 to tell the remote count
 * from the default in the code): feature gates, their paywall and free-item limits.
 */
@RunWith(RobolectricTestRunner::class)
class SmFlowsBridgeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun document() = AppRun.useDocument {
            // Exact match required; if the document's spacing changes, the count stays 3 and the
            // sofa assert fails.
            it.replace("\"library_objects_click\", \"enabled\": true, \"count\": 3", "\"library_objects_click\", \"enabled\": true, \"count\": 2")
        }
    }

    @Test
    fun newProjectQuotaThenTheDornetiaPaywallWhoseCloseEndsTheGate() {
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        val placement = "new_project_limit"
        // The quota allows one new project: willBlock turns true after the first trigger, and the
        // second is refused.
        assertFalse(SmFlowsBridge.placementWillBlock(placement))
        assertTrue(SmFlowsBridge.placementTrigger(placement))
        assertTrue(SmFlowsBridge.placementWillBlock(placement))
        assertFalse(SmFlowsBridge.placementTrigger(placement))
        // The refused trigger opens the paywall activity for this placement, which hands over to
        // the SDK's paywall.
        assertTrue(AppRun.runFor(5_000) { AppRun.top is SmFlowsPaywallActivity })
        assertEquals(placement, AppRun.top.intent.getStringExtra("placement"))
        assertTrue(AppRun.runFor(5_000) { AppRun.top is DornetiaPaywallActivity })
        AppRun.top.finish()
        assertTrue(AppRun.runFor(5_000) { AppRun.top is SmFlowsSplashActivity })
        // Once the store is ready, placementPresent answers false, yet the SDK's paywall still
        // opens.
        SmFlowsBridge.onStoreReady()
        assertFalse(SmFlowsBridge.placementPresent("export_3d_click"))
        assertTrue(AppRun.runFor(5_000) { AppRun.top is DornetiaPaywallActivity })
        // The user stays on the paywall past its host's 30 s watchdog, then buys and closes it:
        // the host syncs pro to the core's store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        Dornetia.instance.setSubscriptionStatus(SubscriptionStatus.Active(emptySet()))
        AppRun.top.finish()
        assertTrue(AppRun.runFor(5_000) { AppRun.top is SmFlowsSplashActivity })
        assertTrue(CppBindings.isFeatureUnlocked("freemium_free_to_gold_plus_hd3d_google_play"))
        Dornetia.instance.setSubscriptionStatus(SubscriptionStatus.Inactive) // free again for the next test
    }

    @Test
    fun limitsComeFromTheCategoryThenTheRemoteCountThenTheCodeDefault() {
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        // The category's own limit (5 for furniture) comes first, then the placement's count in
        // the document (2 for sofa, which has none), then the code default (3).
        assertEquals(5, SmFlowsBridge.placementLimitForCategory("library_objects_click", "furniture"))
        assertEquals(2, SmFlowsBridge.placementLimitForCategory("library_objects_click", "sofa"))
        assertEquals(3, SmFlowsBridge.placementLimit("library_textures_click"))
        // -1: export_3d_click and unknown placements have no limit.
        assertEquals(-1, SmFlowsBridge.placementLimit("export_3d_click"))
        assertEquals(-1, SmFlowsBridge.placementLimit("not_a_gate"))
    }
}
