/*
 * Opens the app from one QR link and passes a second link to the bridge before monetization is
 * done. It then checks that Dornetia logs only the later one.
 */
package fr.selretro.HomeDesign3D

import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {
    @Test
    fun qrCodesWaitForMonetizationAndOnlyTheLatestReachesDornetia() {
        // A scanned QR code opens the app; the core's own scanner reads another before monetization is done.
        assertTrue(AppRun.open(Uri.parse("hd3d-android://flows/1")) is HD3DActivity)
        assertTrue(ShadowLog.getLogsForTag("HD3D").any { it.msg.startsWith("SmFlowsBridge: QR hd3d-android://flows/1 in attesa") })
        // The first code is still waiting, so this one takes its place.
        SmFlowsBridge.handleQrCode(Uri.parse("hd3d-android://flows/2"))
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        // This lets main-thread work posted after monetization run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        val links = ShadowLog.getLogsForTag("Dornetia").map { it.msg }.filter { it.startsWith("deep link") }
        // There is exactly one entry, so flows/1 was never delivered.
        assertEquals(listOf("deep link hd3d-android://flows/2: no paywall for it"), links)
    }
}
