package fr.selretro.HomeDesign3D

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app under Robolectric as Android would: Robolectric has made the application of the
 * manifest; launch() starts the launcher activity, and runFor lets time pass, starting each
 * activity that the app starts and moving the others through their lifecycle as they are covered
 * or finish.
 */
object AppRun {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val stack = mutableListOf<ActivityController<out Activity>>()

    val top: Activity get() = stack.last().get()

    fun launch(): Activity {
        stack.clear()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        val style = controller.get().theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        if (!style.getBoolean(0, false)) {
            stack.lastOrNull()?.stop()
        }
        stack.add(controller)
        return controller.get()
    }

    /** Lets up to ms milliseconds pass (background threads in real time) until the condition holds. */
    fun runFor(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            if (until()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // a system screen (no component: the permission dialog) is left to answerPermissionRequest
            shadowOf(app).nextStartedActivity?.let { if (it.component != null) start(it) }
            val finished = stack.filter { it.get().isFinishing }
            if (finished.isNotEmpty()) {
                val wasTop = finished.contains(stack.last())
                finished.forEach { it.pause().stop().destroy() }
                stack.removeAll(finished)
                if (wasTop) stack.lastOrNull()?.start()?.resume()
            }
        }
    }

    /** The system's permission dialog: the user grants or denies what the activity on top asked for. */
    fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(top).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        top.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    /** SM Flows reports remote config and monetization done. */
    fun flowsDone(): Boolean {
        val status = SmFlowManager.instance.currentStatus.value
        return status.remoteConfigStatus is BaseStatus.Done && status.monetizationStatus is BaseStatus.Done
    }

    /** Writes a PNG of the activity on top to the file. */
    fun screenshot(file: File): File {
        val view = top.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
