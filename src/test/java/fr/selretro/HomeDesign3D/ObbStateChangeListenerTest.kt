/*
 * Makes the core ask for an expansion file, writes a small one where HD3DActivity looks for it,
 * and launches the activity so it requests a mount. The test then acts as the storage service by
 * calling its `onObbResult` through reflection with the pending request's key and MOUNTED, and
 * waits for the activity's listener to record that state for the file's path.
 */
package fr.selretro.HomeDesign3D

import android.os.storage.OnObbStateChangeListener
import android.os.storage.StorageManager
import android.util.SparseArray
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** A core built with an expansion file: HD3DActivity mounts it and the listener reports the state. */
@RunWith(RobolectricTestRunner::class)
class ObbStateChangeListenerTest {
    @Test
    fun theExpansionFileIsMountedAndItsStateReported() {
        // This property must be set before launch so that the activity sends the mount request.
        System.setProperty("hd3dcore.obbPackage", "true")
        ShadowEnvironment.addExternalDir("sdcard")
        val obb = File(AppRun.app.obbDir, "main.834.fr.selretro.HomeDesign3D.obb")
        obb.parentFile!!.mkdirs()
        obb.writeText("obb")
        val host = AppRun.launch() as HD3DActivity
        // The storage service answers the mount request (Robolectric's does not mount OBBs).
        val service = ReflectionHelpers.getField<Any>(host.getSystemService(StorageManager::class.java), "mObbActionListener")
        // Key 0 assumes that the launch registered exactly one mount listener.
        val nonce = ReflectionHelpers.getField<SparseArray<*>>(service, "mListeners").keyAt(0)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onObbResult", from(String::class.java, obb.path),
            from(Int::class.javaPrimitiveType, nonce), from(Int::class.javaPrimitiveType, OnObbStateChangeListener.MOUNTED))
        assertTrue(AppRun.runFor(2_000) {
            // The state is looked up by the path given to `onObbResult`, so the two paths must
            // match.
            host.mObbStateChangeListener.getState(obb.path) == OnObbStateChangeListener.MOUNTED
        })
    }
}
