package fr.selretro.HomeDesign3D

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.dornetia.sdk.paywall.view.DornetiaPaywallActivity
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * Runs the app under Robolectric as Android would: Robolectric has made the application of the
 * manifest; launch() starts the launcher activity, and runFor lets time pass, starting each
 * activity that the app starts and moving the others through their lifecycle as they are covered
 * or finish.
 */
object AppRun {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Started activities, oldest first; the last one is on top.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()

    /**
     * Throws when no activity has been started.
     */
    val top: Activity get() = stack.last().get()

    /** Intents for other apps (a link for the browser, ...): they are kept here, not started. */
    val outside = mutableListOf<Intent>()

    fun launch(): Activity {
        // Activities from an earlier launch are dropped without being destroyed.
        stack.clear()
        // Runs at each launch, so each call makes fresh provider instances.
        installProviders()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts the activity that Android picks for a VIEW link, such as a scanned QR code. */
    fun open(uri: Uri): Activity {
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        // The !! fails the test when no activity of the app handles the link.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        stack.clear()
        return start(intent.setClassName(info.packageName, info.name))
    }

    /**
     * Points the app's Firestore (system property firestore.dir) at a copy of the shipped
     * remote-config document changed by edit; call it before the app reads it (@BeforeClass).
     */
    fun useDocument(edit: (String) -> String) {
        val shipped = File("stubs/firestore/AppConfig/v-5.6-android-fyKfa.json").readText()
        // check fails when edit changed nothing, such as a replace whose text no longer matches.
        document(edit(shipped).also { check(it != shipped) })
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // Frames come as time passes, so an endless animation (a progress indicator) can't keep
        // the looper busy.
        ShadowChoreographer.setPaused(true)
        // Android's order: the old activity pauses, the new one is created, and the old one stops
        // only if the new one covers it.
        stack.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        // A translucent activity leaves the one below visible, so that one stays paused, not
        // stopped.
        val style = controller.get().theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        if (!style.getBoolean(0, false)) {
            stack.lastOrNull()?.stop()
        }
        stack.add(controller)
        return controller.get()
    }

    /** Lets up to ms milliseconds pass (background threads in real time) until the condition holds. */
    fun runFor(ms: Long, until: () -> Boolean = { false }): Boolean {
        // The deadline is wall-clock time.
        val end = System.currentTimeMillis() + ms
        while (true) {
            // The condition is checked before the deadline, so it is tried at least once even with
            // ms 0.
            if (until()) return true
            if (System.currentTimeMillis() > end) return false
            // Background threads get 10 ms of real time, then the main looper runs 10 ms of its
            // own clock.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // intents for other apps, and system screens such as the permission dialog
            // (answerPermissionRequest), have no component here
            shadowOf(app).nextStartedActivity?.let {
                if (it.component != null) start(it) else outside.add(it)
            }
            val finished = stack.filter { it.get().isFinishing }
            if (finished.isNotEmpty()) {
                // Only when the top one finished does the one below come back; finished ones
                // further down just leave the stack.
                val wasTop = finished.contains(stack.last())
                finished.forEach { it.pause().stop().destroy() }
                stack.removeAll(finished)
                if (wasTop) stack.lastOrNull()?.start()?.resume()
            }
        }
    }

    /**
     * Android creates the manifest's content providers (androidx.startup's, which starts
     * ProcessLifecycleOwner) when the process starts; Robolectric doesn't.
     */
    private fun installProviders() {
        // providers is null when the manifest declares none, and then nothing is made.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, it)
        }
    }

    /** The user goes to the home screen: the activity on top is paused and stopped. */
    fun home() {
        stack.last().pause().stop()
    }

    /** The device turns: Android makes the activity on top again, as on any configuration change. */
    fun rotate(): Activity {
        // Robolectric lays the new activity out at once only with frames running.
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Frames pause again, as start() keeps them.
        return stack.last().recreate().get().also { ShadowChoreographer.setPaused(true) }
    }

    /** The user comes back to the app: the activity on top starts and resumes. */
    fun reopen() {
        // restart() runs onRestart and onStart before resume.
        stack.last().restart().resume()
    }

    /** The user removes the app's task: Android tells each service the app started. */
    @Suppress("UNCHECKED_CAST")
    fun removeTask() {
        val root = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The sequence stops at the first null, so every started service is told, each in a new
        // instance.
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            val cls = Class.forName(it.component!!.className) as Class<Service>
            // Flags 0 and startId 1 stand for a first plain start.
            Robolectric.buildService(cls, it).create().startCommand(0, 1).get().onTaskRemoved(root)
        }
    }

    /** The system's permission dialog: the user grants or denies what the activity on top asked for. */
    fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(top).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every permission in the request gets the same result.
        top.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    /** SM Flows reports remote config and monetization done. */
    fun flowsDone(): Boolean {
        val status = SmFlowManager.instance.currentStatus.value
        return status.remoteConfigStatus is BaseStatus.Done && status.monetizationStatus is BaseStatus.Done
    }

    /** Writes a PNG of the view (the activity on top) to the file. */
    fun screenshot(file: File, view: View = top.window.decorView): File {
        // A view that hasn't been laid out has width 0, and createBitmap then throws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The view and all the views under it. */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The composed nodes of every window on screen (merged as a user sees them). */
    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun collect(node: SemanticsNode) { all += node; node.children.forEach(::collect) }
        // windowViews covers every window, dialogs included; the Compose roots among them give the
        // nodes.
        WindowManagerGlobal.getInstance().windowViews.flatMap(::views).filterIsInstance<ViewRootForTest>()
            .forEach { collect(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The composed texts on screen (with the text in the fields). */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** The composed control that shows the text (the topmost one). */
    fun node(text: String): SemanticsNode = nodes().last { text in it.texts() }

    /** Taps (or long-presses) the composed control that shows the text, as a finger would. */
    fun tap(text: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        // The !! fails when the control has no such action.
        node(text).config[action].action!!.invoke()
    }

    /** How many times the app has sent the analytics event (from the app's log). */
    fun sent(event: String): Int = ShadowLog.getLogs().count { it.msg.contains("Event: $event ") }

    /**
     * The app reads this remote-config document instead of the shipped one; call it before the
     * app's init reads it (in a @BeforeClass).
     */
    fun document(json: String) {
        // Each call makes a new folder, so an earlier document never lingers.
        val dir = Files.createTempDirectory("firestore").toFile()
        File(dir, "AppConfig").mkdirs()
        File(dir, "AppConfig/v-5.6-android-fyKfa.json").writeText(json)
        System.setProperty("firestore.dir", dir.path)
    }

    /**
     * Closes the Dornetia paywall on top with its Close button and lets a second pass (time for
     * another one to come); gives the placement that it showed.
     */
    fun closePaywall(): String {
        // The wait's result is not checked; the cast below fails if no paywall came.
        runFor(5_000) { top is DornetiaPaywallActivity }
        val content = (top as DornetiaPaywallActivity).requireViewById<ViewGroup>(android.R.id.content)
        // The paywall layout: child 0 shows the placement, child 1 is Close.
        val layout = content.getChildAt(0) as ViewGroup
        val placement = (layout.getChildAt(0) as TextView).text.toString()
        layout.getChildAt(1).performClick()
        // One more second, so a paywall that follows can come up before the caller looks.
        runFor(1_000)
        return placement
    }
}
