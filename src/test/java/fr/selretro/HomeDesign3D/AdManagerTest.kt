/*
 * Launches the app and drives the ads manager that HD3DActivity holds. It checks, through the ads
 * SDK's log lines in ShadowLog, that consent started the SDK. It then checks where the banner sits
 * in the window's view tree, and that once Store.adsDisabled is unlocked, showing the banner adds
 * none.
 */
package fr.selretro.HomeDesign3D

import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The ads manager that the launcher activity makes: consent, the ads SDK, banner, interstitials. */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /**
     * Only visible AdViews count, so a banner that is hidden but still attached also gives zero.
     */
    private fun banners(view: View) = AppRun.views(view).filterIsInstance<AdView>().filter { it.visibility == View.VISIBLE }

    @Test
    fun consentStartsTheAdsAndTheBannerSitsAtTheBottomUntilAdsAreBought() {
        val host = AppRun.launch() as HD3DActivity
        assertTrue(ShadowLog.getLogsForTag("MobileAds").any { it.msg.startsWith("initialize") })
        val ads = host.mAdManager
        val content = host.window.decorView

        ads.setAdBannerId("ca-app-pub-3940256099942544/6300978111")
        ads.setBannerVisible(true)
        val banner = banners(content).single()
        // The placement is read from the banner's parent RelativeLayout, not from the AdView
        // itself.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banner.parent as RelativeLayout).gravity)
        ads.setBannerVisible(false)
        assertEquals(0, banners(content).size)

        // The unlock comes after the show and hide steps, so only the last setBannerVisible(true)
        // runs with ads bought.
        CppBindings.unlockInApp("Store.adsDisabled")
        ads.setBannerVisible(true)
        assertEquals(0, banners(content).size)

        ads.loadAdInterstitial("ca-app-pub-3940256099942544/1033173712")
        // The interstitial request is seen only through the SDK's log tag, as an entry starting
        // with InterstitialAd.load.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").any { it.msg.startsWith("InterstitialAd.load") })
    }
}
