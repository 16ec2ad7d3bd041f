/*
 * Shows the SM Flows splash full screen, edge to edge. On Continue it covers the splash with a
 * tap-swallowing loading overlay and hands off to SmFlowsBridge's after-splash routing, whose
 * callback closes the splash. Closing sets static flags, stops the diagnostic poll and lays an
 * opaque black view over everything before finishing without animation. Meanwhile a main-thread
 * poll logs the SDK's startup status until it is ready or about thirty seconds pass.
 */
package fr.selretro.HomeDesign3D;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.quanorex.SMFlowsAndroid.SmFlowManager;
import com.quanorex.SMFlowsAndroid.model.SmFlowStatus;
import com.quanorex.SMFlowsAndroid.splash.SplashView;

import kotlin.Unit;

/**
 * SM Flows splash screen.
 *
 * Hosts SplashView; on Continue a centered ProgressBar on a full-screen
 * overlay (@color/smflows_splash_overlay_color) covers the splash, then the
 * after-splash routing runs.
 */
public class SmFlowsSplashActivity extends FragmentActivity {

    private static final String TAG = "HD3D";
    private static final long POLL_INTERVAL_MS = 500;
    /**
     * The first poll runs at once, so attempt 60 falls 59 × 500 = 29,500 ms after onCreate; after
     * it there are no more reposts.
     */
    private static final int POLL_MAX_ATTEMPTS = 60; // ~30s watchdog
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mFinished = false;
    private View mOverlay;
    /**
     * Static, so it lasts for the process across instances; it only goes from false to true, via
     * markLaunched, and is never reset here.
     */
    private static boolean sAlreadyLaunched = false;
    public static boolean alreadyLaunched() { return sAlreadyLaunched; }
    public static void markLaunched() { sAlreadyLaunched = true; }
    /**
     * Also static; set by closeSplash and by onDestroy when the activity is really finishing, and
     * read through isClosed.
     */
    private static boolean sClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge content.
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // The cutout-mode attribute exists from API 28; short-edges lets the splash extend into a
        // notch on the short sides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }

        // Fully transparent status / navigation bars with dark icons.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);

        FrameLayout root = new FrameLayout(this);

        // The Kotlin lambda must return Unit; it fires when the user presses Continue.
        SplashView splashView = new SplashView(this, () -> {
            onContinueTapped();
            return Unit.INSTANCE;
        });
        root.addView(
                splashView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Stored after setContentView; both overlays need it, and blackOutThenFinish checks it for
        // null.
        mRoot = root;
        Log.i(TAG, "SmFlowsSplashActivity: splash mostrato");

        // Local diagnostic poll: log the SDK startup status until RC/
        // monetization are ready (or the attempts run out).
        logStatusUntilReady();
    }

    /** Continue pressed: show the loading overlay, then run the after-splash
     *  routing; its callback closes the splash. */
    private void onContinueTapped() {
        Log.i(TAG, "SmFlowsSplashActivity: Continue premuto → overlay + routing post-splash");
        showLoadingOverlay();
        // The method reference lets the routing close the splash whenever it is done; the loading
        // overlay stays until then.
        SmFlowsBridge.showAfterSplashPaywall(this::closeSplash);
    }

    private FrameLayout mRoot; // root layout hosting the splash and the overlays

    private void showLoadingOverlay() {
        // The guard means repeated calls add only one overlay, and a missing root means none is
        // added.
        if (mOverlay != null || mRoot == null) return;

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(
                ContextCompat.getColor(this, R.color.smflows_splash_overlay_color));
        overlay.setClickable(true); // swallow taps while loading
        overlay.setFocusable(true);

        // Indeterminate ProgressBar, centered
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.smflows_splash_button_color)));
        FrameLayout.LayoutParams progressParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER;
        overlay.addView(progress, progressParams);

        // Added after the splash view, so the FrameLayout draws it on top and it gets the touches
        // first.
        mRoot.addView(
                overlay,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        mOverlay = overlay;
    }

    /** Idempotent via mFinished. */
    private void closeSplash() {
        if (mFinished) return;
        mFinished = true;
        sClosed = true;
        mHandler.removeCallbacksAndMessages(null);
        blackOutThenFinish();
    }

    /** Covers the splash with an opaque black view before finishing, so
     *  nothing shows through during the exit. Without a root, finishes
     *  straight away. */
    private void blackOutThenFinish() {
        if (mRoot == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // runOnUiThread runs the step at once when already on the main thread and posts it
        // otherwise, so the view work lands on the main thread whatever thread called closeSplash.
        runOnUiThread(this::addBlackoutAndFinish);
    }

    /** Adds the black full-screen view and finishes after a short delay. */
    private void addBlackoutAndFinish() {
        View overlay = new View(this);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setClickable(true); // swallow taps until finish
        mRoot.addView(
                overlay,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // Posted on the root view rather than mHandler, so the removeCallbacksAndMessages calls in
        // closeSplash and onDestroy cannot cancel it; the 120 ms delay gives the black view time
        // to be drawn.
        mRoot.postDelayed(new Runnable() {
            @Override
            public void run() { finish(); overridePendingTransition(0, 0); }
        }, 120);
    }

    private void logStatusUntilReady() {
        mHandler.post(new Runnable() {
            // Kept in the Runnable, which reposts itself, so the count survives from run to run.
            int attempts = 0;

            @Override
            public void run() {
                if (mFinished) return;
                attempts++;
                try {
                    SmFlowStatus status =
                            SmFlowManager.Companion.getInstance().getCurrentStatus().getValue();
                    String remoteLabel = status.getRemoteConfigStatus().getMessage();
                    String monetizationLabel = status.getMonetizationStatus().getMessage();
                    String line =
                            "splash status: remoteConfig="
                                    + remoteLabel
                                    + " monetization="
                                    + monetizationLabel
                                    + " loading="
                                    + status.isLoading()
                                    + " networkError="
                                    + status.isNetworkError();
                    // Ready when loading has ended or a network error is reported; for example
                    // loading=true with networkError=true counts as ready and ends the poll.
                    boolean ready = !status.isLoading() || status.isNetworkError();
                    if (!ready && attempts < POLL_MAX_ATTEMPTS) {
                        // Logs on attempts 1, 5, 9 and so on, which is about every 2 s at 500 ms
                        // intervals.
                        if (attempts % 4 == 1) Log.i(TAG, line);
                        mHandler.postDelayed(this, POLL_INTERVAL_MS);
                    } else {
                        // The final log adds NON while loading is still true, as after a network
                        // error or when the 60 attempts ran out.
                        Log.i(
                                TAG,
                                line
                                        + " → bottone Continue "
                                        + (status.isLoading() ? "NON " : "")
                                        + "sbloccato");
                    }
                } catch (Throwable t) {
                    // No repost happens here, so any throw ends the poll.
                    Log.e(TAG, "SmFlowsSplashActivity.logStatusUntilReady ERRORE", t);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Any path that finishes the activity flags it as closed.
        if (isFinishing()) {
            // isFinishing is false when the system destroys the activity for a configuration
            // change, so a recreation leaves sClosed false.
            sClosed = true;
            mFinished = true;   // stop the status poll
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** True once the splash host has finished/closed. */
    public static boolean isClosed() { return sClosed; }

}
