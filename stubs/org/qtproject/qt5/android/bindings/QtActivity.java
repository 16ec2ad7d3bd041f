// Stand-in for Qt 5's org.qtproject.qt5.android.bindings.QtActivity, which no registry serves:
// an Activity whose onCreate loads the app's native library the way Qt's loader names it (meta-data
// android.app.lib_name of the activity, file lib<name>.so searched in java.library.path). Robolectric
// loads app classes once per sandbox class loader, and a library loaded by one class loader cannot be
// loaded by another, so each class loader loads its own temporary copy of the file.
// The lifecycle methods keep Qt 5's public visibility so that subclasses may override them as public.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class QtActivity extends Activity
{
    private static boolean sLibraryLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadAppLibrary();
    }

    /**
     * Only the app's own library is loaded here. Qt's loader also loads the Qt libraries and
     * starts the app's main.
     */
    private void loadAppLibrary()
    {
        synchronized (QtActivity.class)
        {
            if (sLibraryLoaded) return;
            String name;
            try
            {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                name = info.metaData == null ? null : info.metaData.getString("android.app.lib_name");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            if (name == null)
                throw new IllegalStateException("QtActivity: no android.app.lib_name meta-data on " + getComponentName());
            String fileName = "lib" + name + ".so";
            for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator))
            {
                File lib = new File(dir, fileName);
                if (dir.isEmpty() || !lib.isFile()) continue;
                try
                {
                    File copy = File.createTempFile("lib" + name + "-", ".so");
                    copy.deleteOnExit();
                    Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getAbsolutePath());
                }
                catch (java.io.IOException e)
                {
                    throw new RuntimeException(e);
                }
                Log.i("QtActivity", "loaded " + lib);
                sLibraryLoaded = true;
                return;
            }
            throw new UnsatisfiedLinkError("QtActivity: " + fileName + " not found in java.library.path");
        }
    }

    /**
     * These only call super. Qt's own methods also forward each call to its delegate.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
