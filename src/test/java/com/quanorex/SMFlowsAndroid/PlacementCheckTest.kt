/*
 * Starts the library with counters kept by the library and online Dornetia checks, then waits for
 * monetization to finish. It then drives one placement: its library counter is set and read back,
 * and both the plain and the live checks report it blocked. Once Dornetia holds an active
 * subscription, the plain check lets the same placement through.
 */
package com.quanorex.SMFlowsAndroid

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction
import fr.selretro.HomeDesign3D.AppRun
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlacementCheckTest {
    @Test
    fun initHandsOnLibraryCountersAndLiveDornetiaChecks() {
        val smf = SmFlowManager.instance
        smf.remoteConfig().documentId("v-5.6-android-fyKfa")
        smf.init(ApplicationProvider.getApplicationContext(), "5.4.1_834", "pro_subs", "key",
            isOldUser = false, useLibraryToSaveCounters = true, dornetiaChecksOffline = false)
        // Polls for up to 30 000 ms until the monetization status is BaseStatus.Done, so the
        // checks below run on a finished init.
        AppRun.runFor(30_000) { smf.currentStatus.value.monetizationStatus is BaseStatus.Done }

        // A placement never registered at the start: only a live check asks Dornetia about it.
        val gate = PlacementCheckAction("export_3d_click", checkingDynamicParameter = mutableMapOf("count" to 0))
        smf.updateLibraryCounterForPlacement(gate, 2)
        assertEquals(2, smf.getLibraryCounterForPlacement(gate))
        assertTrue(smf.checkPlacementBlocked(gate))
        // The plain check wrote the library counter into the gate's "count" parameter, which goes
        // from 0 to 2.
        assertEquals(2, gate.checkingDynamicParameter!!["count"])
        assertTrue(runBlocking { smf.checkPlacementBlockedLive(gate) })
        Dornetia.instance.setSubscriptionStatus(SubscriptionStatus.Active(emptySet()))
        // The gate and its counter of 2 are unchanged; only the subscription status differs, and
        // the check now answers not blocked.
        assertFalse(smf.checkPlacementBlocked(gate))
    }
}
