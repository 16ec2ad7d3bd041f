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
 * Apre la richiesta di review Flows da una Activity propria, senza UI:
 * si chiude al ritorno, al fallback della libreria o al watchdog.
 *
 * Lancio: Intent con extra "placement" (il placement da triggerare) ed extra
 * opzionale "force".
 */
public class SmFlowsReviewActivity extends FragmentActivity {

    public static final String EXTRA_PLACEMENT = "placement";
    public static final String EXTRA_FORCE = "force";
    private static final String TAG = "HD3D";
    private static final long WATCHDOG_MS = 30_000L;

    // Attesa prima di chiudere quando la libreria segnala che non mostra alcun popup.
    private static final long RATING_GRACE_MS = 2500L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPlacement;
    private boolean mForce;
    private boolean mRequested = false;
    private boolean mFinished = false;
    /**
     * Set but never read here.
     */
    private boolean mFallbackFired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPlacement = intent != null ? intent.getStringExtra(EXTRA_PLACEMENT) : null;

        if (savedInstanceState != null) {
            // Activity ricreata dal sistema: la richiesta non viene ripetuta.
            closeSelf();
            return;
        }
        if (mPlacement == null || mPlacement.isEmpty()) {
            Log.e(TAG, "SmFlowsReviewActivity: placement mancante");
            closeSelf();
            return;
        }
        // The watchdog is armed before mForce is read; mForce is only used later, in onResume.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mFinished) {
                    Log.e(TAG, "SmFlowsReviewActivity: watchdog, chiudo");
                    closeSelf();
                }
            }
        }, WATCHDOG_MS);
        mForce = getIntent().getBooleanExtra(EXTRA_FORCE, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFinished) return;
        // The first resume sends the request; a later resume means the review UI has been
        // dismissed, so the activity closes.
        if (!mRequested) {
            mRequested = true;
            requestReview();
            return;
        }
        // Ritorno dopo la richiesta di review: chiudiamo.
        closeSelf();
    }

    private void requestReview() {
        try {
            Log.i(TAG, "SmFlowsReviewActivity: trigger '" + mPlacement + "'");
            SmFlowManager.Companion.getInstance().showReviewIfNeeded(
                    new PlacementCheckAction(mPlacement, null, PlacementStatus.NOT_BLOCKED, null),
                    mForce,
                    () -> {
                        // Nessun popup della libreria: chiudiamo dopo una breve attesa.
                        mFallbackFired = true;
                        Log.i(TAG, "SmFlowsReviewActivity: nessun popup per '" + mPlacement
                                + "' -> attendo " + RATING_GRACE_MS + "ms per la scheda Play");
                        // Deferred close; a resume that arrives first closes right away, and the
                        // mFinished guard makes this one do nothing.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeSelf();
                            }
                        }, RATING_GRACE_MS);
                        return Unit.INSTANCE;
                    });
        } catch (Throwable t) {
            Log.e(TAG, "SmFlowsReviewActivity: showReviewIfNeeded ERRORE", t);
            closeSelf();
        }
    }

    private void closeSelf() {
        if (mFinished) return;
        mFinished = true;
        mHandler.removeCallbacksAndMessages(null);
        finish();
        overridePendingTransition(0, 0); // Activity che muore, no transition
    }
}
