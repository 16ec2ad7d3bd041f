package fr.selretro.HomeDesign3D

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import zendesk.ZendeskServer

/**
 * The support form as the core opens it: filled in by the user with two attachments picked
 * through GetMultipleContents, refused with an invalid email, kept after a failed send, and held
 * with both files by the help desk (stubs/zendesk) after a good one, which closes the form.
 * The user's taps and typing are the semantics actions of the composed nodes on screen.
 */
@RunWith(RobolectricTestRunner::class)
class SupportFormTest {
    /**
     * A fresh folder per test holds the help desk's stored requests and the picked files.
     */
    @get:Rule val folder = TemporaryFolder()

    /** The node on screen that shows the text, or is the field that holds it, once the screen has caught up. */
    private fun node(text: String): SemanticsNode {
        // 200 ms lets the composition catch up before the lookup.
        AppRun.runFor(200)
        return AppRun.node(text)
    }

    private fun tap(text: String) = node(text).config[SemanticsActions.OnClick].action!!()
    /**
     * SetText replaces the field's whole text.
     */
    private fun type(field: String, text: String) = node(field).config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    /**
     * Waits up to 20 s for this exact toast; one with any other text doesn't count.
     */
    private fun sent(toast: String) = AppRun.runFor(20_000) { ShadowToast.getTextOfLatestToast() == toast }

    @Test
    fun formSendsTheRequestWithBothAttachmentsToTheHelpDesk() {
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() && AppRun.top is SmFlowsSplashActivity })
        assertTrue(SmFlowsBridge.supportFormAvailable())
        // Port 0 lets the system pick a free port.
        val helpDesk = ZendeskServer.start(folder.newFolder("helpdesk"), 0)
        // Stopped at once: its port is known but nothing answers on it, so the first send fails.
        val down = ZendeskServer.start(folder.newFolder("down"), 0).apply { stop(0) }
        // The form reads this when sending, so switching it before the second send takes effect.
        System.setProperty("zendesk.baseUrl", "http://127.0.0.1:${down.address.port}")

        SmFlowsBridge.showSupportForm()
        assertTrue(AppRun.runFor(5_000) { AppRun.top is SmFlowsSupportActivity })
        // The device turns: the form comes back on the new activity, and the old one isn't
        // finished, which would close the screen.
        val turned = AppRun.top
        // rotate() returns the new activity, the one the picker's result must reach.
        val form = AppRun.rotate()
        node("Email")
        assertFalse(turned.isFinishing)
        // No domain ending yet, for the refused email below.
        type("Email", "user@example")
        tap("I need help with…")
        tap("Report a Bug")
        type("Subject", "Crash on export")
        type("Description (min 16 chars)", "The app closes when I export a plan.")

        // The picker is another app: it answers the dialog's launcher with two files.
        tap("Add")
        // The picker is taken from the started activities and never run.
        val pick = shadowOf(AppRun.app).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val files = listOf("plan.hd3d", "log.txt").map { folder.newFile(it) }
        // 3000 bytes of every byte value in turn, compared byte for byte with the help desk's
        // copy.
        files[0].writeBytes(ByteArray(3000) { it.toByte() })
        files[1].writeText("export failed")
        // Two items in one ClipData, as GetMultipleContents returns several files.
        val picked = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) }
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // 2/3: both files kept, of three at most.
        node("Attachments (2/3)")

        // An invalid email: Send is refused.
        assertTrue(SemanticsProperties.Disabled in node("Send").config)
        // The email field is found by the text it now holds.
        type("user@example", "user@example.com")
        assertFalse(SemanticsProperties.Disabled in node("Send").config)

        // The help desk can't be reached: the form stays with its input.
        tap("Send")
        assertTrue(sent("Couldn't submit. Try again."))
        assertFalse(form.isFinishing)
        node("user@example.com")
        node("Attachments (2/3)")

        System.setProperty("zendesk.baseUrl", "http://127.0.0.1:${helpDesk.address.port}")
        tap("Send")
        assertTrue(sent("Thanks — we'll be in touch!"))
        assertTrue(AppRun.runFor(5_000) { AppRun.top !is SmFlowsSupportActivity })
        helpDesk.stop(0)

        // helpdesk/1: the first request this help desk stored, since only the second send reached
        // it.
        val kept = File(folder.root, "helpdesk/1")
        val request = JSONObject(File(kept, "request.json").readText()).getJSONObject("request")
        assertEquals("user@example.com", request.getJSONObject("requester").getString("email"))
        assertEquals("Crash on export", request.getString("subject"))
        val body = request.getJSONObject("comment").getString("body")
        // Topic: Bug comes from the topic picked as Report a Bug.
        assertTrue(body, body.startsWith("The app closes when I export a plan.") && body.contains("Topic: Bug"))
        files.forEach { assertArrayEquals(it.readBytes(), File(kept, it.name).readBytes()) }
    }
}
