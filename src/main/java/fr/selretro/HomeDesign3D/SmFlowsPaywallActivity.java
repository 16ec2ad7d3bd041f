package fr.selretro.HomeDesign3D;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.quanorex.SMFlowsAndroid.SmFlowManager;
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction;
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementStatus;

import kotlin.Unit;

/**
 * Apre il paywall Flows da una Activity dedicata invece che dalla finestra
 * della UI Qt: alla chiusura del paywall questa Activity termina e Qt torna
 * in primo piano.
 *
 * Lancio: Intent con extra "placement" (il placement Dornetia).
 */
public class SmFlowsPaywallActivity extends FragmentActivity {

    /**
     * Required extra; when it is missing or empty the activity closes without showing anything.
     */
    public static final String EXTRA_PLACEMENT = "placement";
    private static final String TAG = "HD3D";
    /**
     * Upper bound after which the activity closes itself if the library has shown no paywall and
     * never reports back.
     */
    private static final long WATCHDOG_MS = 30_000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPlacement;
    private boolean mRequested = false;
    private boolean mFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPlacement = intent != null ? intent.getStringExtra(EXTRA_PLACEMENT) : null;

        // After the system recreates the activity, it closes instead of showing a second paywall.
        if (savedInstanceState != null) {
            // Activity ricreata dal sistema: il paywall non viene riaperto.
            closeSelf();
            return;
        }
        if (mPlacement == null || mPlacement.isEmpty()) {
            Log.e(TAG, "SmFlowsPaywallActivity: placement mancante");
            closeSelf();
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A native paywall is a dialog in this activity: it stays as long as the user does.
                if (!mFinished && getSupportFragmentManager().getFragments().isEmpty()) {
                    Log.e(TAG, "SmFlowsPaywallActivity: watchdog, chiudo");
                    closeSelf();
                }
            }
        }, WATCHDOG_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The paywall now covers this activity: the watchdog is dropped, and the resume that
        // follows the paywall closes the activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFinished) return;
        // The paywall is asked for only on the first resume, once the window is in the foreground;
        // any later resume means the user came back.
        if (!mRequested) {
            mRequested = true;
            requestPaywall();
            return;
        }
        // Ritorno dal paywall senza callback della libreria: chiudiamo comunque.
        Log.i(TAG, "SmFlowsPaywallActivity: resume dopo il paywall senza onDone -> chiudo");
        // Handles a return without a library callback; the mFinished guard stops a late callback
        // from syncing twice.
        onPaywallDone(false);
    }

    private void requestPaywall() {
        try {
            Log.i(TAG, "SmFlowsPaywallActivity: showPaywall -> " + mPlacement);
            SmFlowManager.Companion.getInstance().showPaywall(
                new PlacementCheckAction(mPlacement, null, PlacementStatus.NOT_BLOCKED, null),
                didPurchase -> {
                    // The library callback is posted to the main thread so mFinished and finish
                    // are only touched there.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPaywallDone(Boolean.TRUE.equals(didPurchase));
                        }
                    });
                    return Unit.INSTANCE;
                },
                true
            );
        } catch (Throwable t) {
            Log.e(TAG, "SmFlowsPaywallActivity: showPaywall ERRORE", t);
            closeSelf();
        }
    }

    /**
     * The Pro status is synced on every close path that reaches here, whether the flag is true or
     * false.
     */
    private void onPaywallDone(boolean didPurchase) {
        if (mFinished) return;
        Log.i(TAG, "SmFlowsPaywallActivity: paywall " + mPlacement
                + " chiuso (flag lib=" + didPurchase + ")");
        // Allinea lo stato Pro, qualunque sia il flag restituito dalla libreria.
        SmFlowsBridge.syncProStatusToStore();
        closeSelf();
    }

    /**
     * Idempotent through mFinished; also cancels the watchdog so it cannot fire after the activity
     * has finished.
     */
    private void closeSelf() {
        if (mFinished) return;
        mFinished = true;
        mHandler.removeCallbacksAndMessages(null);
        finish();
        overridePendingTransition(0, 0); // Activity die, no transition
    }
}
