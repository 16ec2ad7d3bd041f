/*
 * Android backup agent that lets a FileBackupHelper save and restore the app files "saved_data"
 * and "protected_data", holding HD3DActivity.sDataLock during both. After the helper restores,
 * saved_data is read as an archive of directory and file entries and unpacked into a "_new"
 * staging directory beside the backup path. Only after the whole archive has been read is the live
 * directory renamed to "_old", the staging directory renamed into its place, and the old one
 * deleted. Each entry path is canonicalised and rejected if it leads outside the staging
 * directory. A missing or empty archive, or a version code below 26, ends the restore quietly,
 * while other I/O errors propagate.
 */
package fr.selretro.HomeDesign3D;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public class MyBackupAgent extends BackupAgentHelper
{
    /**
     * Key under which the file helper's records are stored, so the same key must be used on backup
     * and restore.
     */
    static final String FILE_HELPER_KEY = "the_file";

    @Override
    public void onCreate()
    {
        System.out.println("fr.selretro.HomeDesign3D.MyBackupAgent - onCreate");
        // File names are resolved by FileBackupHelper inside the app's files directory.
        final FileBackupHelper helper = new FileBackupHelper(this, "saved_data", "protected_data");
        addHelper(FILE_HELPER_KEY, helper);
    }

    @Override
    public void onBackup(final ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
    {
        System.out.println("fr.selretro.HomeDesign3D.MyBackupAgent - onBackup");
        // Holding the shared lock means no other code synchronizing on sDataLock runs while the
        // helper reads the files.
        synchronized (HD3DActivity.sDataLock)
        {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
    {
        System.out.println("fr.selretro.HomeDesign3D.MyBackupAgent - onRestore");
        synchronized (HD3DActivity.sDataLock)
        {
            // The helper writes saved_data first; only then can it be unpacked as an archive.
            super.onRestore(data, appVersionCode, newState);
            try
            {
                // These three checked exceptions are swallowed, so such cases skip unpacking
                // without failing the restore; IOException still propagates.
                internalOnRestore(appVersionCode,
                                  new File(getFilesDir(), "saved_data"),
                                  PlatformSpecifications.backupPath());
            }
            catch (UnsupportedVersionException e) { }
            catch (BackupFileMissingException e) { }
            catch (BackupFileEmptyException e) { }
        }
    }

    /**
     * Throws before touching any file for version codes below 26, so a rejected restore leaves the
     * backup directory unchanged.
     */
    private void internalOnRestore(int                 appVersionCode,
                                   File                backupArchivePath,
                                   String              backupPath) throws IOException, UnsupportedVersionException, BackupFileMissingException, BackupFileEmptyException
    {
        System.out.println("fr.selretro.HomeDesign3D.MyBackupAgent - Starting backup restore.");
        if (appVersionCode < 26)
            throw new UnsupportedVersionException();
        try
        {
            // A failed wait is only printed and the restore continues.
            PlatformSpecifications.waitForExternalStorageAvailable();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Entries are unpacked into the "_new" directory so that a failed restore leaves the live
        // directory untouched.
        final File newBackupDirectory = new File(backupPath + "_new");
        final File oldBackupDirectory = new File(backupPath + "_old");
        final File backupDirectory    = new File(backupPath);
        RandomAccessFile archive = null;
        // Offset of the entry being read, used to tell a clean end of the archive from a cut-off
        // entry.
        long entryStart = 0;
        try
        {
            try
            {
                archive = new RandomAccessFile(backupArchivePath, "r");
            }
            catch (FileNotFoundException e)
            {
                throw new BackupFileMissingException();
            }
            if (archive.length() == 0)
            {
                archive.close();
                throw new BackupFileEmptyException();
            }
            // Clears leftovers of an earlier interrupted restore before staging starts.
            FilesManagement.deleteSafely(oldBackupDirectory);
            FilesManagement.deleteSafely(newBackupDirectory);
            newBackupDirectory.mkdirs();
            // Computed once; every entry is checked against this canonical path.
            final String newBackupCanonicalPath = newBackupDirectory.getCanonicalPath();
            // Each entry: a file flag, a relative path and, for files, a length followed by the content.
            while (true)
            {
                entryStart = archive.getFilePointer();
                // readUTF reads a two-byte length followed by modified UTF-8 bytes.
                final boolean isFile = archive.readBoolean();
                final String  path   = archive.readUTF();
                final String  targetPath = newBackupDirectory.getAbsolutePath() + File.separator + path;
                // Runs before anything is written or created for the entry.
                checkInsideDirectory(newBackupCanonicalPath, targetPath, path);
                if (isFile)
                {
                    System.out.println("fr.selretro.HomeDesign3D.MyBackupAgent - Restoring file : " + targetPath);
                    RandomAccessFile file = null;
                    try
                    {
                        final byte[] buffer = new byte[1024];
                        // RandomAccessFile does not create parent directories, so an entry's
                        // parent directory must appear in the archive before it.
                        file = new RandomAccessFile(targetPath, "rw");
                        // readLong reads eight big-endian bytes giving the content length.
                        long fileSize = archive.readLong();
                        while (fileSize > 0)
                        {
                            // Copies in chunks of at most 1024 bytes; for example 2500 bytes are
                            // read as 1024, 1024 and 452.
                            final long readSize = (fileSize > buffer.length) ? buffer.length : fileSize;
                            // readFully throws at the end of a truncated archive rather than
                            // leaving stale buffer bytes to be copied.
                            archive.readFully(buffer, 0, (int) readSize);
                            file.write(buffer, 0, (int) readSize);
                            fileSize -= readSize;
                        }
                    }
                    finally
                    {
                        if (file != null)
                            file.close();
                    }
                    System.out.println("fr.selretro.HomeDesign3D.MyBackupAgent - File restored.");
                }
                else
                {
                    System.out.println("fr.selretro.HomeDesign3D.MyBackupAgent - Creating directory : " + targetPath);
                    final File directory = new File(targetPath);
                    // mkdirs also creates any missing parents and ignores an existing directory.
                    directory.mkdirs();
                }
            }
        }
        catch (EOFException e)
        {
            // The archive ends between two entries; one cut short within an entry is truncated,
            // and the live backup is then kept.
            if (entryStart != archive.length())
                throw new IOException("Truncated backup archive : " + backupArchivePath);
        }
        finally
        {
            if (archive != null)
                archive.close();
        }
        try
        {
            // Fails quietly when there is no live directory yet, which is the case on a first
            // restore.
            backupDirectory.renameTo(oldBackupDirectory);
        } catch (Exception e){}
        // The rename is reached only after the whole archive is unpacked; a truncated archive
        // throws above and leaves the staging directory in place.
        newBackupDirectory.renameTo(backupDirectory);
        try
        {
            // Leftovers are ignored here and cleared by the deleteSafely at the start of the next
            // restore.
            FilesManagement.deleteRecursively(oldBackupDirectory);
        } catch (Exception e){}
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links. With a directory of
     * /d/b_new, an entry "../x" resolves to /d/x and is rejected; requiring the separator after
     * the prefix also rejects siblings such as /d/b_new2.
     */
    private static void checkInsideDirectory(String directoryCanonicalPath, String targetPath, String entryPath) throws IOException
    {
        final String targetCanonicalPath = new File(targetPath).getCanonicalPath();
        if (!targetCanonicalPath.equals(directoryCanonicalPath)
            && !targetCanonicalPath.startsWith(directoryCanonicalPath + File.separator))
            throw new IOException("Archive entry outside of the backup directory : " + entryPath);
    }

    /**
     * Runs four restore cases in order against a unittests directory and a test archive, asserting
     * which exception each one raises.
     */
    public static void tests()
    {
        final MyBackupAgent      agent              = new MyBackupAgent();
        final Activity           activity           = SingletonQtApplication.getInstance().getCurrentActivity();
        final File               backupArchivePath  = new File(activity.getFilesDir(), "unittest_saved_data");
        final File               backupPath         = new File(PlatformSpecifications.backupPath() + File.separator + "unittests");
        System.out.println("\tbackupPath: " + backupPath.getPath());
        System.out.println("\tbackupArchivePath: " + backupArchivePath.getPath());
        {
            System.out.println("\tTesting unsupported application version code.");
            try
            {
                // Version 25 is rejected before the empty paths are ever used.
                agent.internalOnRestore(25, new File(""), "");
            }
            catch (UnsupportedVersionException e)
            {
            }
            catch (Exception e)
            {
                e.printStackTrace();
                assert(false);
            }
        }
        {
            System.out.println("\tTesting missing backup archive.");
            try
            {
                // An empty path cannot be opened, so the restore throws
                // BackupFileMissingException.
                agent.internalOnRestore(27, new File(""), "");
            }
            catch (BackupFileMissingException e)
            {
            }
            catch (Exception e)
            {
                e.printStackTrace();
                assert(false);
            }
        }
        {
            System.out.println("\tTesting empty backup archive.");
            try
            {
                // Opening in "rw" mode and closing at once leaves a zero-length archive.
                final RandomAccessFile archive = new RandomAccessFile(backupArchivePath, "rw");
                archive.close();
                agent.internalOnRestore(28, backupArchivePath, backupPath.getPath());
            }
            catch (BackupFileEmptyException e)
            {
            }
            catch (Exception e)
            {
                e.printStackTrace();
                assert(false);
            }
            finally
            {
                try
                {
                    FilesManagement.deleteRecursively(backupArchivePath);
                }
                catch (IOException e){}
                FilesManagement.deleteSafely(backupPath);
            }
        }
        {
            System.out.println("\tTesting backup archive with one file.");
            PrintWriter writer = null;
            try
            {
                backupPath.mkdirs();
                writer = new PrintWriter(backupPath + File.separator + "test.txt", "UTF-8");
                writer.println("Hello World!!!");
                writer.close();

                // The archive is written from the directory by the activity's
                // backupApplicationData, and the directory is then deleted so that the restore has
                // to recreate it.
                SingletonQtApplication.getInstance().getCurrentActivity().backupApplicationData(backupPath, backupArchivePath);
                FilesManagement.deleteSafely(backupPath);
                agent.internalOnRestore(28, backupArchivePath, backupPath.getPath());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                assert (false);
            }
            finally
            {
                try
                {
                    if (writer != null)
                        writer.close();
                    FilesManagement.deleteRecursively(backupArchivePath);
                }
                catch (IOException e){}
                FilesManagement.deleteSafely(backupPath);
            }
        }
    }
}
