package fr.selretro.HomeDesign3D

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ContentProvider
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
        installProviders()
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
            shadowOf(app).nextStartedActivity?.let { start(it) }
            val finished = stack.filter { it.get().isFinishing }
            if (finished.isNotEmpty()) {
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
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, it)
        }
    }

    /** The user goes to the home screen: the activity on top is paused and stopped. */
    fun home() {
        stack.last().pause().stop()
    }

    /** The user comes back to the app: the activity on top starts and resumes. */
    fun reopen() {
        stack.last().restart().resume()
    }

    /** The user removes the app's task: Android tells each service the app started. */
    @Suppress("UNCHECKED_CAST")
    fun removeTask() {
        val root = app.packageManager.getLaunchIntentForPackage(app.packageName)
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            val cls = Class.forName(it.component!!.className) as Class<Service>
            Robolectric.buildService(cls, it).create().startCommand(0, 1).get().onTaskRemoved(root)
        }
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
