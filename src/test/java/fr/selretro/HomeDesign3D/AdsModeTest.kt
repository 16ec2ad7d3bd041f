/*
 * Runs the app against a copy of the shipped remote-config document with adsMode's defaultType
 * switched to off. After launch, it checks through SmFlowsBridge that the test value reads "off"
 * and ads are disabled. It then checks that asking the ads manager for a banner leaves no
 * MobileAds log and no AdView in the window.
 */
package fr.selretro.HomeDesign3D

import com.google.android.gms.ads.AdView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** A remote-config document whose adsMode is "off": no ads SDK, no banner. */
@RunWith(RobolectricTestRunner::class)
class AdsModeTest {
    companion object {
        @JvmStatic @BeforeClass
        fun adsOffDocument() {
            val dir = Files.createTempDirectory("firestore").toFile()
            val doc = File("stubs/firestore/AppConfig/v-5.6-android-fyKfa.json").readText()
            File(dir, "AppConfig").mkdirs()
            // Only the exact text with one space after the colon is replaced, and every occurrence
            // of it is.
            File(dir, "AppConfig/v-5.6-android-fyKfa.json").writeText(doc.replace("\"defaultType\": \"on\"", "\"defaultType\": \"off\""))
            System.setProperty("firestore.dir", dir.path)
        }
    }

    @Test
    fun offTurnsTheAdsOff() {
        // The document is in before the launcher activity makes the ads manager.
        assertTrue(AppRun.runFor(30_000) { SmFlowsBridge.isRemoteConfigDone() })
        val host = AppRun.launch() as HD3DActivity
        assertEquals("SmFlows raggiunto (appVersion='5.4.1_834')", SmFlowsBridge.ping())
        // "on" is the default returned when adsMode is absent, so "off" shows the edited document
        // was read.
        assertEquals("off", SmFlowsBridge.remoteTestValue("adsMode", "on"))
        assertFalse(SmFlowsBridge.adsEnabled())
        // The bridge's log line may come after launch, so it is polled rather than read once.
        assertTrue(AppRun.runFor(30_000) { ShadowLog.getLogsForTag("HD3D").any { it.msg == "SmFlowsBridge: cp_ads_mode = off" } })

        host.mAdManager.setAdBannerId("ca-app-pub-3940256099942544/6300978111")
        host.mAdManager.setBannerVisible(true)
        // An empty MobileAds log means neither an SDK initialize nor a banner load was logged.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isEmpty())
        assertTrue(AppRun.views(host.window.decorView).none { it is AdView })
    }
}
