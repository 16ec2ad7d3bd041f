/*
 * Checks three things. First, how init turns a comma-separated product list into ids. Second, that
 * Retry in the no-connection dialog keeps the isOldUser flag. Third, the support calls: a request
 * with an attachment sent to a local help-desk server chosen through the zendesk.baseUrl property,
 * and the intents that the mail, link and subscription calls start.
 */
package com.quanorex.SMFlowsAndroid

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.quanorex.SMFlowsAndroid.support.SupportAttachment
import fr.selretro.HomeDesign3D.AppRun
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import zendesk.ZendeskServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmFlowManagerTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun initTakesCommaSeparatedProductIdsAndFallsBackToTheDefault() {
        val smf = SmFlowManager.instance
        smf.remoteConfig().configBackupToken("") // no document here: an empty token keeps the backup mirror off
        // Ids are split on commas, trimmed and stripped of blanks, so " weekly, ,yearly " gives
        // weekly and yearly. getNativeProductId returns the first.
        smf.init(app, "5.4.1_834", " weekly, ,yearly ")
        assertEquals(listOf("weekly", "yearly"), smf.nativeProductIds)
        assertEquals("weekly", smf.getNativeProductId())

        // Nothing is left after trimming, so the list falls back to pro_subs.
        smf.init(app, "5.4.1_834", " , ")
        assertEquals(listOf("pro_subs"), smf.nativeProductIds)
    }

    @Test
    fun retryAfterNoConnectionKeepsTheOldUserFlag() {
        val smf = SmFlowManager.instance
        smf.remoteConfig().configBackupToken("")
        app.registerActivityLifecycleCallbacks(smf.generateActivityTracker())
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network, init shows the no-connection dialog once an activity is up,
        // which the next lines wait for.
        network.setDefaultNetworkActive(false)
        smf.init(app, "5.4.1_834", "pro_subs", "", isOldUser = true)
        AppRun.start(Intent(app, FragmentActivity::class.java))
        assertTrue(AppRun.runFor(20_000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The network comes back before Retry, so the retried init gets past the connection check.
        network.setDefaultNetworkActive(true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the retry run before the flag is read.
        AppRun.runFor(100)
        // The retry kept isOldUser = true from the first call.
        assertTrue(smf.userIsOld())
    }

    /** The support API of a host app: a request with its file to the help desk (stubs/zendesk), mail, links. */
    @Test
    fun supportRequestReachesTheHelpDeskAndMailLinksOpenTheirApps() {
        val smf = SmFlowManager.instance
        // Port 0 lets the system pick a free port, and address.port gives the one chosen for the
        // base URL below.
        val helpDesk = ZendeskServer.start(folder.root, 0)
        System.setProperty("zendesk.baseUrl", "http://127.0.0.1:${helpDesk.address.port}")
        val result = runBlocking {
            smf.submitSupportRequest(app, "user@example.com", "Bug", "Export", "Export fails on big plans.",
                listOf(SupportAttachment("log.txt", "export failed".toByteArray(), "text/plain")))
        }
        helpDesk.stop(0)
        // The error message is the assertion message, so a failure shows its cause.
        assertTrue(result.errorMessage, result.success)
        // The server keeps its first request in folder "1": the request body, which carries the
        // description, and the attachment under its filename.
        assertTrue(File(folder.root, "1/request.json").readText().contains("Export fails on big plans."))
        assertEquals("export failed", File(folder.root, "1/log.txt").readText())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call returns the next intent the activity started, in order.
        fun opened(): Intent = shadowOf(activity).nextStartedActivity
        smf.urlsConfig().supportEmail("help@app.example")
        smf.sendSupportEmail(activity)
        assertEquals(Intent.ACTION_SENDTO to "mailto:help@app.example", opened().let { it.action to it.dataString })
        smf.openLink(activity, "https://www.app.example/terms-conditions")
        assertEquals("https://www.app.example/terms-conditions", opened().dataString)
        smf.openUserSubscriptions(activity)
        // The subscriptions page gets the app's package as a query parameter.
        assertTrue(opened().dataString!!.startsWith("https://play.google.com/store/account/subscriptions?package="))
    }
}
