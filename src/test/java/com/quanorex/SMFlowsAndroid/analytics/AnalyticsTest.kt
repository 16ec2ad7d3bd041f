/*
 * Reads event names back from the AnalyticsUtils log lines and checks them across a start, a trip
 * to the home screen, a reopen and removing the task. It then checks a second AnalyticsUtils on
 * the same app, an event from the bridge, and the typed params of one event sent through
 * SmFlowManager.
 */
package com.quanorex.SMFlowsAndroid.analytics

import android.os.Bundle
import com.quanorex.SMFlowsAndroid.SmFlowManager
import fr.selretro.HomeDesign3D.AppRun
import fr.selretro.HomeDesign3D.SmFlowsBridge
import fr.selretro.HomeDesign3D.SmFlowsSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The analytics events of a start, of the app's comings and goings, and of the core's calls. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /** Names of the events sent since the log was last cleared. */
    private fun sent() = ShadowLog.getLogsForTag(AnalyticsUtils::class.java.name)
        .mapNotNull { Regex("Analytics sending -> Event: (\\S+)").find(it.msg)?.groupValues?.get(1) }

    @Test
    fun firstOpenSessionForegroundBackgroundAndTermination() {
        // Before any launch, the log already begins with first open, then session start.
        assertEquals(listOf("ce_first_open", "ce_session_start"), sent().take(2))
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.top is SmFlowsSplashActivity })
        assertTrue("ce_app_will_enter_foreground" in sent())
        val userId = SmFlowManager.instance.analyticsUserId()

        // Cleared so that the checks below see only events from here on.
        ShadowLog.clear()
        AppRun.home()
        assertTrue(AppRun.runFor(30_000) { "ce_app_did_enter_background" in sent() })
        AppRun.reopen()
        assertTrue("ce_app_will_enter_foreground" in sent())
        AppRun.removeTask()
        // Removing the task reaches AppTerminationService.onTaskRemoved, whose event is the last
        // one sent.
        assertEquals("ce_app_will_terminate", sent().last())

        // The next start keeps the user id and opens only a session.
        ShadowLog.clear()
        val next = AnalyticsUtils().apply { init(AppRun.app, "next") }
        // There is no ce_first_open this time: the earlier start is remembered, and so is the user
        // id.
        assertEquals(listOf("ce_session_start"), sent())
        assertEquals(userId, next.currentUserId())
    }

    @Test
    fun theCoresEventsAndEveryParamReachFirebase() {
        SmFlowsBridge.sendCommonEvent("ce_home_did_appear")
        assertEquals("ce_home_did_appear", sent().last())

        val bundle = Bundle()
        SmFlowManager.instance.sendAnalyticsEvent(AnalyticsEvent.Builder().name("ce_splash_continue_appeared")
            .params(mapOf("cp_loading_time" to 1500L, "cp_trigger" to "splash", "cp_count" to 2)).targetBundle(bundle).build())
        // Each param lands in targetBundle with its own type: the Long as a long, the String as a
        // string, the Int as an int.
        assertEquals(1500L, bundle.getLong("cp_loading_time", -1))
        assertEquals("splash", bundle.getString("cp_trigger"))
        assertEquals(2, bundle.getInt("cp_count"))
    }
}
