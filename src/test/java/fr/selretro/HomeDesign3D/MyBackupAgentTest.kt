package fr.selretro.HomeDesign3D

import android.app.backup.BackupManager
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BackupDataInputBuilder
import org.robolectric.shadows.BackupDataOutputFactory
import org.robolectric.shadows.ShadowEnvironment

/** The core's data is packed into saved_data, backed up, and unpacked again on restore. */
@RunWith(RobolectricTestRunner::class)
class MyBackupAgentTest {
    /**
     * walk() lists the root first, so the self-test's expected list of just this directory means
     * it exists and holds nothing.
     */
    private val data = File(PlatformSpecifications.backupPath())

    @Before
    fun sharedStorageIsMounted() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    @Test
    fun savedDataComesBackOnRestore() {
        val host = AppRun.launch() as HD3DActivity
        File(data, "projects/house").mkdirs()
        File(data, "projects/house/plan.hd3d").writeText("walls")
        File(data, "settings.ini").writeText("unit=m")
        // Packing into saved_data must also flag the data as changed, or the next assert fails.
        host.backupApplicationData(data, File(host.filesDir, "saved_data"))
        assertTrue(shadowOf(BackupManager(host)).isDataChanged)

        val agent = Robolectric.buildBackupAgent(MyBackupAgent::class.java).create().get()
        val state = ParcelFileDescriptor.open(File(host.cacheDir, "backup_state"),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
        // onBackup gets no old state; the same descriptor serves both restores below.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state)
        // Wiping the data first proves the files read below come from the archive, not from what
        // stayed on disk.
        data.deleteRecursively()
        // FileBackupHelper's native part does nothing under Robolectric: saved_data is the one written above.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 834, state)
        assertEquals("walls", File(data, "projects/house/plan.hd3d").readText())
        assertEquals("unit=m", File(data, "settings.ini").readText())

        // A truncated archive is refused and the restored data stays as it was.
        val archive = File(host.filesDir, "saved_data")
        // Dropping the last two bytes leaves an archive that can't be read to its end.
        archive.writeBytes(archive.readBytes().copyOf(archive.length().toInt() - 2))
        assertThrows(IOException::class.java) { agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 834, state) }
        // Still the first restore's content: a failed restore must neither replace nor delete
        // files.
        assertEquals("walls", File(data, "projects/house/plan.hd3d").readText())
        assertEquals("unit=m", File(data, "settings.ini").readText())
    }

    /** The app's own self-tests (their asserts are on under surefire) leave nothing behind. */
    @Test
    fun selfTestsPassAndCleanUp() {
        AppRun.launch()
        // Both self-tests run after launch, and each must remove whatever it creates under data.
        MyBackupAgent.tests()
        FilesManagement.tests()
        assertEquals(listOf(data), data.walk().toList())
    }
}
