package fr.selretro.HomeDesign3D

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import java.io.File
import java.nio.file.Files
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

    /** Starts the activity that Android picks for a VIEW link, such as a scanned QR code. */
    fun open(uri: Uri): Activity {
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        stack.clear()
        return start(intent.setClassName(info.packageName, info.name))
    }

    /**
     * Points the app's Firestore (system property firestore.dir) at a copy of the shipped
     * remote-config document changed by edit; call it before the app reads it (@BeforeClass).
     */
    fun useDocument(edit: (String) -> String) {
        val dir = Files.createTempDirectory("firestore").toFile()
        val doc = File(dir, "AppConfig/v-5.6-android-fyKfa.json")
        doc.parentFile!!.mkdirs()
        val shipped = File("stubs/firestore/AppConfig/v-5.6-android-fyKfa.json").readText()
        doc.writeText(edit(shipped).also { check(it != shipped) })
        System.setProperty("firestore.dir", dir.path)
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
