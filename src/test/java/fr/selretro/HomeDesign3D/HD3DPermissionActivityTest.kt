/*
 * Launches the app and starts HD3DPermissionActivity from the current activity with a "permission"
 * extra, as the core does. AppRun answers the system dialog, and the core's side is read from HD3D
 * log lines that start with "HD3DActivity: permesso". A permission granted beforehand and one
 * granted in the dialog are both passed to the core as true. A denial logs nothing for the core
 * and shows a popup on the current activity.
 */
package fr.selretro.HomeDesign3D

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.ContextWrapper
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The core asks for a permission through HD3DPermissionActivity; the answer reaches the core. */
@RunWith(RobolectricTestRunner::class)
class HD3DPermissionActivityTest {
    /**
     * A getter, so each use reads whichever activity is current at that moment.
     */
    private val host get() = SingletonQtApplication.getInstance().currentActivity

    /** What the core does (QtAndroid::startActivity): starts the activity with the "permission" extra. */
    private fun ask(permission: String) {
        host.startActivity(Intent(host, HD3DPermissionActivity::class.java).putExtra("permission", permission))
        // runFor lets AppRun start the new activity and run its request before the test answers.
        AppRun.runFor(500)
    }

    private fun coreGot() = ShadowLog.getLogsForTag("HD3D").map { it.msg }.filter { it.startsWith("HD3DActivity: permesso") }

    @Test
    fun grantsReachTheCore() {
        AppRun.launch()
        shadowOf(AppRun.app).grantPermissions(READ_EXTERNAL_STORAGE)
        ask(READ_EXTERNAL_STORAGE)
        // The permission was granted beforehand, so one log line appears without
        // answerPermissionRequest being called.
        assertEquals(1, coreGot().size)
        ask(CAMERA)
        AppRun.answerPermissionRequest(true)
        // Lets the answer reach the core and the permission activity finish and leave the stack.
        AppRun.runFor(500)
        // The request counter goes 1 then 2 across the two asks in the same run.
        assertEquals(listOf(
            "HD3DActivity: permesso [$READ_EXTERNAL_STORAGE] (richiesta 1) -> core: true",
            "HD3DActivity: permesso [$CAMERA] (richiesta 2) -> core: true"), coreGot())
        assertTrue(AppRun.top !is HD3DPermissionActivity)
    }

    @Test
    fun aDenialShowsTheTranslatedPopupOnTheCurrentActivity() {
        AppRun.launch()
        ask(CAMERA)
        AppRun.answerPermissionRequest(false)
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        // The popup's context wraps the host activity, which shows the popup belongs to the
        // current activity.
        assertSame(host, (popup.context as ContextWrapper).baseContext)
        assertEquals("ANDROID_PERMISSIONS_TITLE_POPUP", shadowOf(popup).title)
        // The title and message are asserted as the keys themselves.
        assertEquals("ANDROID_PERMISSIONS_TITLE_CAMERA_2", shadowOf(popup).message)
        // An empty list: a denial sends nothing to the core's log.
        assertEquals(emptyList<String>(), coreGot())
    }
}
