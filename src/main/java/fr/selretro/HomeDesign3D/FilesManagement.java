/*
 * Deletes files and directory trees. deleteSafely first renames the item to a random name beside
 * it, so its original path can be reused at once, then removes the renamed tree through
 * deleteRecursively. deleteRecursively deletes children before their parent and throws on the
 * first entry it cannot remove, whereas deleteSafely only logs such failures to Crashlytics. tests
 * exercises deleteSafely on a directory holding a file and on a lone file under the backup path.
 */
package fr.selretro.HomeDesign3D;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class FilesManagement {

    /**
     * Does nothing for a missing item, and never throws a deletion failure to the caller: it only
     * reports it to Crashlytics.
     */
    public static void deleteSafely(File item) {
        if (item.exists()) {
            // Move the item to a unique name first, so the original path is free right away.
            final File newFile = new File(item.getParent() + File.separator + "Home_Design_3D_To_Delete_" + UUID.randomUUID());
            // The result of renameTo is not checked; if the rename fails, newFile does not exist,
            // so the delete below throws and only that exception is logged.
            item.renameTo(newFile);
            try
            {
                deleteRecursively(newFile);
            }
            catch (Exception exception)
            {
                Crashlytics.logException(exception);
            }
        }
    }

    /**
     * Children go first because File.delete removes a directory only when it is empty; entries
     * deleted before a failure stay deleted.
     */
    public static void deleteRecursively(File item) throws IOException {
        if (item.isDirectory())
        {
            for (File child : item.listFiles())
                deleteRecursively(child);
        }
        // A failed delete becomes a FileNotFoundException, which ends the recursion at that entry.
        if (!item.delete())
            throw new FileNotFoundException("Failed to delete file or directory : " + item);
    }

    /**
     * Builds a unittests directory under the backup path, deletes a populated subdirectory and a
     * lone file with deleteSafely, then the directory itself; failures only trip assert, which has
     * no effect unless assertions are enabled.
     */
    public static void tests() {
        try {
            final File backupPath = new File(PlatformSpecifications.backupPath() + File.separator + "unittests");
            backupPath.mkdirs();
            {
                System.out.println("\tTesting deleteSafely on a directory containing a file.");
                final File directoryPath = new File(backupPath.getPath() + File.separator + "directory_to_remove");
                final File filePath = new File(directoryPath.getPath() + File.separator + "file_to_remove.txt");
                directoryPath.mkdirs();
                RandomAccessFile file = null;
                try {
                    // Mode "rw" creates the file when it does not yet exist.
                    file = new RandomAccessFile(filePath, "rw");
                    file.writeBytes("Hello world!");
                } catch (Exception e) {
                    e.printStackTrace();
                    assert (false);

                } finally {
                    if (file != null) {
                        file.close();
                    }
                }

                deleteSafely(directoryPath);
            }
            {
                System.out.println("\tTesting deleteSafely a file.");
                final File filePath = new File(PlatformSpecifications.backupPath() + File.separator + "unittests" + File.separator + "file_to_remove.txt");
                RandomAccessFile file = null;
                try {
                    file = new RandomAccessFile(filePath, "rw");
                    file.writeBytes("Hello world!");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    assert (false);

                } finally {
                    if (file != null) {
                        file.close();
                    }
                }
                deleteSafely(filePath);
            }
            deleteSafely(backupPath);
        }

        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            assert (false);
        }
    }
}
