package fr.selretro.HomeDesign3D;

import android.os.Environment;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanorex.SMFlowsAndroid.SmFlowManager;
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilita' statiche della piattaforma: la cartella dei dati salvati dal backup, l'attesa della
 * memoria esterna e gli eventi analytics dello store.
 */
class PlatformSpecifications
{
    private static final String TAG = "HD3D";
    /**
     * The wait is 10 s, polled every 100 ms.
     */
    private static final long EXTERNAL_STORAGE_WAIT_MILLISECONDS = 10 * 1000L;

    /**
     * Cartella dei dati dell'app sulla memoria esterna (la cartella dei file dell'app sotto
     * Android/data), impacchettata da HD3DActivity.backupApplicationData e ripristinata da
     * MyBackupAgent. Non dipende da un Context, perche' il backup agent la chiede anche quando
     * nessuna activity e' partita.
     */
    static String backupPath()
    {
        // e.g. /storage/emulated/0/Android/data/<APPLICATION_ID>/files, built from the external
        // storage root and not from a Context.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android"
            + File.separator + "data" + File.separator + BuildConfig.APPLICATION_ID
            + File.separator + "files";
    }

    /** Attende che la memoria esterna sia montata; dopo 10 s lancia un'eccezione. */
    static void waitForExternalStorageAvailable() throws IOException, InterruptedException
    {
        final long end = System.currentTimeMillis() + EXTERNAL_STORAGE_WAIT_MILLISECONDS;
        while (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // The check comes after each sleep, so the throw can come up to 100 ms past the 10 s.
            if (System.currentTimeMillis() > end)
                throw new IOException("Memoria esterna non disponibile : " + Environment.getExternalStorageState());
            Thread.sleep(100);
        }
    }

    /**
     * Manda l'evento a SMFlows analytics: keyValues alterna chiavi e valori dei parametri, n e' il
     * valore numerico dell'evento (parametro "value").
     */
    static void analyticsLogEvent(String event, String[] keyValues, int n)
    {
        try
        {
            final Map<String, Object> params = new HashMap<>();
            // With an odd length, the last key has no value and is dropped.
            for (int i = 0; i + 1 < keyValues.length; i += 2)
                params.put(keyValues[i], keyValues[i + 1]);
            // This is put last, so n overrides any "value" pair in keyValues.
            params.put(FirebaseAnalytics.Param.VALUE, n);
            SmFlowManager.Companion.getInstance().sendAnalyticsEvent(new AnalyticsEvent.Builder().name(event).params(params).build());
            Log.i(TAG, "PlatformSpecifications: evento " + event + " " + params + " mandato");
        }
        catch (Throwable t)
        {
            Log.e(TAG, "PlatformSpecifications.analyticsLogEvent(" + event + ") ERRORE", t);
        }
    }
}
