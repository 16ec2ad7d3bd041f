package fr.selretro.HomeDesign3D;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quanorex.SMFlowsAndroid.SmFlowManager;

/**
 * Support — apre il contact form del SDK SM Flows sopra a Qt, configurato
 * col nome App Zendesk e l'ID App.
 * A dialog chiuso → closeSelf().
 */
public class SmFlowsSupportActivity extends FragmentActivity {

    private static final String TAG = "HD3D";
    private static final String DIALOG_TAG = "SMSupportFormDialog";
    private boolean mFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dismiss del dialog = il suo Fragment viene distrutto → chiudiamo anche noi.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                // Matches any DialogFragment, not only the one tagged DIALOG_TAG; DIALOG_TAG is
                // not used. A rotation also destroys the view, and the form then comes back.
                if (f instanceof DialogFragment && !isChangingConfigurations()) {
                    Log.i(TAG, "SmFlowsSupportActivity: form chiuso (tag=" + f.getTag() + ")");
                    closeSelf();
                }
            }
        }, false);

        // After recreation the system restores the dialog fragment itself, so showing the form
        // again would stack a second copy.
        if (savedInstanceState != null) {
            // Fragment già ricreati dal sistema: il form non viene riaperto.
            return;
        }
        String zendeskAppName = SmFlowsBridge.zendeskAppName();
        try {
            SmFlowManager.Companion.getInstance().showSupportView(
                this,
                zendeskAppName,
                SmFlowsConfig.SUPPORT_APP_ID,
                Integer.valueOf(R.drawable.icon_foreground)
            );
            Log.i(TAG, "SmFlowsSupportActivity: form aperto (zendeskAppName='"
                    + zendeskAppName + "', appId='" + SmFlowsConfig.SUPPORT_APP_ID + "')");
        } catch (Throwable t) {
            Log.e(TAG, "SmFlowsSupportActivity: showSupportView ERRORE", t);
            closeSelf();
        }
    }

    /**
     * Unlike the other Flows activities there is no handler or watchdog, so if the form is never
     * dismissed the activity stays open.
     */
    private void closeSelf() {
        if (mFinished) return;
        mFinished = true;
        finish();
        overridePendingTransition(0, 0); // l'Activity muore: nessuna transizione
    }
}
