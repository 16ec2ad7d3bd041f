package fr.selretro.HomeDesign3D;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Activity principale (launcher): ospita il core Qt, si registra come activity corrente
 * e avvia lo splash SMFlows e il gestore di consenso e pubblicita'.
 */
public class HD3DActivity extends QtActivity
{
    /** Tenuto da chi scrive saved_data/protected_data e dal backup agent. */
    static final Object sDataLock = new Object();

    /** Consenso e pubblicita' (banner, interstitial) che il core chiede. */
    AdManager mAdManager;

    /** File di espansione (OBB) montato e listener che ne tiene lo stato, per il core. */
    String mObbPath = null;
    ObbStateChangeListener mObbStateChangeListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The activity is registered as current first, before InAppInterface, the OBB mount and
        // the splash start.
        SingletonQtApplication.getInstance().setCurrentActivity(this);
        new InAppInterface(this);
        // Without an OBB package, mObbPath and mObbStateChangeListener stay null.
        if (CppBindings.hasObbPackage())
            mountObb();
        SmFlowsBridge.startSplash(this);
        // This covers a QR link that launches the app. A link that arrives while the app is
        // already running comes through onNewIntent.
        forwardQrCode(getIntent());

        // onResume, onPause and onDestroy call mAdManager without a check, so it must be set
        // before onCreate returns.
        mAdManager = new AdManager(this);
        mAdManager.initAdManager();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mAdManager.resume();
    }

    @Override
    protected void onPause()
    {
        // The ad manager is paused and destroyed before super, which is the reverse of onResume,
        // where it resumes after super.
        mAdManager.pause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        mAdManager.destroy();
        super.onDestroy();
    }

    // singleTop: un QR scansionato con l'app gia' aperta arriva qui.
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the QR intent instead of the one that
        // started the activity.
        setIntent(intent);
        forwardQrCode(intent);
    }

    /** Inoltra a SmFlowsBridge gli URL dei QR Flows (VIEW con lo scheme SmFlowsConfig.QR_URL_SCHEME). */
    private static void forwardQrCode(Intent intent)
    {
        Uri uri = (intent == null) ? null : intent.getData();
        if (uri != null && Intent.ACTION_VIEW.equals(intent.getAction())
            && SmFlowsConfig.QR_URL_SCHEME.equals(uri.getScheme()))
            SmFlowsBridge.handleQrCode(uri);
    }

    /** Monta il file di espansione main.<versionCode>.<package>.obb della cartella OBB dell'app. */
    private void mountObb()
    {
        // For example, versionCode 42 and package p give <obb dir>/main.42.p.obb.
        mObbPath = new File(getObbDir(), "main." + BuildConfig.VERSION_CODE + "." + getPackageName() + ".obb").getPath();
        mObbStateChangeListener = new ObbStateChangeListener();
        try
        {
            final StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
            // mountObb only queues the mount: the logged boolean says whether it was queued. The
            // outcome arrives in mObbStateChangeListener.
            Log.i("HD3D", "HD3DActivity: montaggio OBB " + mObbPath + " -> " + storageManager.mountObb(mObbPath, null, mObbStateChangeListener));
        }
        catch (IllegalArgumentException e)
        {
            // A rejected path is only logged, and the start goes on without the OBB.
            Log.e("HD3D", "HD3DActivity: OBB non montabile " + mObbPath, e);
        }
    }

    /** Qt non richiama super: la risposta del sistema arriva al core da qui. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts. An empty result, as from a cancelled request, counts as
        // denied.
        final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.i("HD3D", "HD3DActivity: permesso " + Arrays.toString(permissions) + " (richiesta " + requestCode + ") -> core: " + granted);
        CppBindings.onRequestPermissionsResult(requestCode, granted);
    }

    /**
     * Scrive in backupArchivePath l'archivio di backupPath che MyBackupAgent ripristina: per ogni
     * voce writeBoolean(isFile), writeUTF(percorso relativo) e, per i file, writeLong(dimensione)
     * e i byte; una cartella prima dei suoi file, la fine del file chiude l'archivio. Poi chiede al
     * sistema un nuovo backup.
     */
    public void backupApplicationData(File backupPath, File backupArchivePath) throws IOException
    {
        // The archive is written under the same lock as the saved data, so those files can't
        // change halfway through. dataChanged is called after the lock is released.
        synchronized (sDataLock)
        {
            try (DataOutputStream archive = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupArchivePath))))
            {
                writeBackupEntries(archive, backupPath, "");
            }
        }
        new BackupManager(this).dataChanged();
    }

    /**
     * Depth first: each folder's entry comes before its contents. Paths are joined with
     * File.separator, e.g. "plans/a.dat".
     */
    private static void writeBackupEntries(DataOutputStream archive, File directory, String relativePath) throws IOException
    {
        for (File item : directory.listFiles())
        {
            final String path = relativePath + item.getName();
            archive.writeBoolean(item.isFile());
            archive.writeUTF(path);
            if (item.isFile())
            {
                // The size is written before the bytes, so the reader knows where each file's
                // content ends.
                archive.writeLong(item.length());
                try (FileInputStream file = new FileInputStream(item))
                {
                    final byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at the end of the file, which stops the loop.
                    while ((read = file.read(buffer)) > 0)
                        archive.write(buffer, 0, read);
                }
            }
            else
            {
                writeBackupEntries(archive, item, path + File.separator);
            }
        }
    }
}
