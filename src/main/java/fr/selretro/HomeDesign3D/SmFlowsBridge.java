/*
 * Connects the app to the SMFlows monetization SDK through static methods only. init wires
 * lifecycle tracking, the remote config document, the placement list and the splash, then starts
 * the SDK and a main-looper poller that waits for the remote config to finish. Once the remote
 * config is Done, that poller logs the document, publishes the ads mode and forwards any waiting
 * Kochava consent. After the splash, showAfterSplashPaywall picks a paywall from the remote config
 * and a saved onboarding flag. Each paywall close, and each restore, copies the pro status into
 * the native core::Store through CppBindings, but only after onStoreReady has run. Feature-gate
 * taps go through placementTrigger, which checks the campaign and a per-placement quota kept in
 * shared preferences before opening a paywall activity.
 */
package fr.selretro.HomeDesign3D;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanorex.SMFlowsAndroid.SmFlowManager;
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent;
import com.quanorex.SMFlowsAndroid.model.UserProStatus;
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus;
import com.quanorex.SMFlowsAndroid.monetization.RemoteConfigUtility;
import com.quanorex.SMFlowsAndroid.monetization.RemoteTest;
import com.quanorex.SMFlowsAndroid.monetization.SupportConfig;
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction;
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementStatus;
import com.dornetia.sdk.Dornetia;
import com.dornetia.sdk.models.entitlements.SubscriptionStatus;
import com.dornetia.sdk.paywall.view.DornetiaPaywallActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Ponte Java verso l'SDK SMFlows: init, splash, paywall dopo lo splash, sblocco pro
 * dentro core::Store, evento ce_splash_move_to_home, QR, consenso Kochava, placement
 * a quota, review, form di supporto e diagnostica del remote config.
 */
public final class SmFlowsBridge
{
    private static final String TAG = "HD3D";

    /** Documento RemoteConfig di Home Design 3D. */
    private static final String DOC_ID = "v-5.6-android-fyKfa";
    /**
     * Product id that syncProStatusToStore unlocks or locks in core::Store; it is the only in-app
     * item this class touches.
     */
    private static final String PRO_GOLD = "freemium_free_to_gold_plus_hd3d_google_play";
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Preferences file read only by adsMode, as a fallback for the adsMode key when the remote
     * test gives no value.
     */
    private static final String SMFLOWS_PREFS = "monetization_shared";
    /**
     * App-owned preferences file that holds the didSeeOnboarding flag and the per-placement tap
     * counters.
     */
    private static final String APP_PREFS = "smflows_app_data";
    private static final String KEY_DID_SEE_ONBOARDING = "didSeeOnboarding";
    private static final String USE_DORNETIA_ONBOARDING = "useDornetiaOnboarding";

    /**
     * Used both as the remote test name and as the preferences key in adsMode; the test is
     * registered in init with ADS_ON as its default.
     */
    private static final String ADS_TEST = "adsMode";
    private static final String ADS_ON = "on";
    private static final String ADS_OFF = "off";
    private static final String ADS_USER_PROPERTY = "cp_ads_mode";
    private static final String APP_IS_FREE_YES = "yes";
    private static final String STOREFRONT_USER_PROPERTY = "ce_storefront";

    private static final String EVENT_SPLASH_MOVE_TO_HOME = "ce_splash_move_to_home";

    /**
     * Shared by the QR poller and the remote config poller: 120 runs spaced 250 ms apart, the
     * first one posted with no delay, give a wait of about 30 s before either poller gives up.
     */
    private static final int POLL_MAX_ATTEMPTS = 120;   // 30s @ 250ms
    private static final long POLL_INTERVAL_MS = 250L;

    // Attesa sincrona del pro dopo restorePurchase() (solo fuori dal main looper).
    private static final int RESTORE_WAIT_ATTEMPTS = 8;    // 8 * 500ms = 4s
    private static final long RESTORE_WAIT_INTERVAL_MS = 500L;
    // Re-sync differiti dello store se il pro non e' arrivato durante l'attesa.
    private static final int RESTORE_SYNC_ATTEMPTS = 3;    // mirror riletto a t=1.5s/3s/4.5s
    private static final long RESTORE_SYNC_INTERVAL_MS = 1500L;

    /**
     * Set once by init and never cleared. Every preference helper returns its default while it is
     * null: didSeeOnboarding is false, the counter is 0 and writes are skipped.
     */
    private static Application sApp;
    /**
     * Only onStoreReady sets this, and nothing resets it. Until it is true, every store sync
     * returns at once and is not queued.
     */
    private static boolean sStoreReady = false;      // core::Store inizializzato
    /**
     * Null means nothing has been written to the store yet, so the next sync always calls the
     * native side. reassertProStatusToStore sets it back to null to force a write.
     */
    private static Boolean sLastSyncedPro = null;    // ultimo stato pro applicato allo store (dedup)

    // Coda QR: un QR arrivato prima che la monetizzazione sia pronta viene tenuto
    // e inoltrato appena lo diventa.
    private static Uri sPendingQrUri = null;
    /**
     * Keeps handleQrCode to one poller at a time; a QR that arrives while a poller runs only
     * replaces sPendingQrUri.
     */
    private static boolean sQrPollerRunning = false;

    // Consenso Kochava: tenuto in attesa finche' il remote config non e' concluso,
    // poi inoltrato all'SDK solo quando cambia rispetto all'ultimo inoltrato.
    private static Boolean sPendingKochavaConsent = null;
    /**
     * The last value handed to the SDK, set only after updateKochavaConsent succeeds, so a failed
     * forward is tried again on the next flush.
     */
    private static Boolean sForwardedKochavaConsent = null;

    /**
     * Private and empty: the class is never instantiated, and all state lives in static fields.
     */
    private SmFlowsBridge()
    {
    }

    /** Smoke test: SmFlowManager e' raggiungibile? */
    public static String ping()
    {
        // Catching Throwable also covers linkage errors, such as a missing SDK class, so the
        // caller always gets a string back instead of a crash.
        try
        {
            String appVersion = SmFlowManager.Companion.getInstance().getAppVersion();
            String out = "SmFlows raggiunto (appVersion='" + appVersion + "')";
            Log.i(TAG, "SmFlowsBridge.ping -> " + out);
            return out;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.ping ERRORE", t);
            return "SmFlows ERRORE: " + t;
        }
    }

    /**
     * Inizializza l'SDK (lifecycle observer, activity tracker, remote config, placement,
     * splash, URL) e avvia SMFlows.
     */
    public static void init(final Application application)
    {
        try
        {
            // Stored before any other step so that the preference helpers work even if a later
            // step of init throws.
            sApp = application;
            SmFlowManager smf = SmFlowManager.Companion.getInstance();

            // 1) Tracker di lifecycle dell'app e tracking globale delle activity.
            ProcessLifecycleOwner.get().getLifecycle()
                .addObserver(smf.generateAppLifecycleObserver());
            application.registerActivityLifecycleCallbacks(smf.generateActivityTracker());

            // Il paywall Dornetia che esce di scena viene chiuso con finish(), come la X.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
            {
                @Override public void onActivityStopped(Activity activity)
                {
                    closePaywallLikeTheXButton(activity);
                }
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {}
            });

            // 2) Remote config: documento + test remoto adsMode.
            smf.remoteConfig().documentId(DOC_ID);
            smf.remoteConfig().remoteTest(RemoteTest.Companion.newTest(ADS_TEST, ADS_ON));

            // 3) Placement: i due dopo-splash piu' tutti i feature gate abilitati.
            ArrayList<PlacementCheckAction> placements = new ArrayList<PlacementCheckAction>(Arrays.asList(
                PlacementCheckAction.Companion.afterSplashPaywall(),
                PlacementCheckAction.Companion.afterSplashPaywallAndOnboarding()
            ));
            // ENABLED_PLACEMENTS is declared further down, but static fields are initialized when
            // the class loads, before any static method can run, so the set is already filled
            // here. Its HashSet order is unspecified, so the registration order is arbitrary.
            for (String placementName : ENABLED_PLACEMENTS)
                placements.add(new PlacementCheckAction(placementName, null, PlacementStatus.NOT_BLOCKED, null));
            smf.addPlacementIfNotThere(placements);
            Log.i(TAG, "SmFlowsBridge: placement registrati -> " + placements.size()
                + " (feature gate: " + ENABLED_PLACEMENTS + ")");

            // 4) Splash personalizzato.
            configureSplash(smf);

            // 5) Avvia SMFlows.
            String appVersion = readAppVersion(application);
            // The SDK starts only after the lifecycle observers, remote config, placements and
            // splash have been set up above.
            smf.init(application, appVersion, "pro_subs", API_KEY, false);
            Log.i(TAG, "SmFlowsBridge.init avviato -> DOC_ID=" + DOC_ID
                + " appVersion=" + appVersion);

            // 6) Diagnostica: appena il remote config risponde lo si logga.
            logRemoteConfigWhenReady();
        }
        catch (Throwable t)
        {
            // A failure in any step only logs. Steps already run stay in place, and sApp stays
            // set.
            Log.e(TAG, "SmFlowsBridge.init ERRORE", t);
        }
    }

    private static void configureSplash(SmFlowManager smf)
    {
        // Every style value is an app resource id except the corner radius, which is passed as the
        // number 10.
        smf.splashConfig()
            .backgroundColor(R.color.smflows_splash_background_color)
            .backgroundImage(R.drawable.smflows_splash_background)
            .imageIcon(R.drawable.smflows_splash_icon)
            .titleText(R.string.smflows_splash_title)
            .titleColor(R.color.smflows_splash_title_color)
            .titleSize(R.dimen.smflows_splash_title_size)
            .buttonColor(R.color.smflows_splash_button_color)
            .buttonTextColor(R.color.smflows_splash_button_text_color)
            .buttonCornerRadius(10)
            .linksTextColor(R.color.smflows_splash_links_color);

        // Privacy/Terms. Niente support email.
        smf.urlsConfig()
            .privacy("https://www.app.example/privacy-policy")
            .terms("https://www.app.example/terms-conditions")
            .supportEmail("");
    }

    /** Avvia lo splash SMFlows (SmFlowsSplashActivity), una sola volta. */
    public static void startSplash(Activity host)
    {
        try
        {
            // The launch flag is set before startActivity. If the start then throws, later calls
            // still see it as launched and do not retry.
            if (SmFlowsSplashActivity.alreadyLaunched())
                return;

            SmFlowsSplashActivity.markLaunched();

            host.startActivity(new Intent(host, SmFlowsSplashActivity.class));
            // Passing 0, 0 disables the enter and exit animations for this transition.
            host.overridePendingTransition(0, 0);
            Log.i(TAG, "SmFlowsBridge.startSplash -> SmFlowsSplashActivity avviata");
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.startSplash ERRORE", t);
        }
    }

    // =========================================================================
    // PAYWALL DOPO LO SPLASH
    // =========================================================================

    // Paywall dopo lo splash:
    //  - isUsingDornetia() false -> nessun paywall;
    //  - utente di ritorno (didSeeOnboarding=true) -> afterSplashPaywall;
    //  - primo avvio con useDornetiaOnboarding=true sul documento -> placement con
    //    onboarding, e didSeeOnboarding impostato alla chiusura;
    //  - primo avvio senza useDornetiaOnboarding -> afterSplashPaywall, senza onboarding.
    public static void showAfterSplashPaywall(final Runnable onComplete)
    {
        // Completion: manda prima l'evento di uscita dallo splash.
        final Runnable complete = new Runnable()
        {
            @Override public void run()
            {
                sendSplashMoveToHome();
                onComplete.run();
            }
        };

        try
        {
            // When Dornetia is not in use, no paywall close callback will run, so the store sync
            // is done here before completing.
            if (!RemoteConfigUtility.Companion.getInstance().isUsingDornetia())
            {
                Log.i(TAG, "SmFlowsBridge: paywall saltato (isUsingDornetia=false: skipDornetia sul documento o paywallMethod=inHouse) -> nessun paywall nativo finche' NATIVE_PRODUCT_ID e' il placeholder");
                syncProStatusToStore();
                complete.run();
                return;
            }

            // The returning-user check comes first, so the remote useDornetiaOnboarding flag is
            // only read on a first launch.
            if (didSeeOnboarding())
            {
                presentPaywall(PlacementCheckAction.Companion.afterSplashPaywall(),
                    "after_splash (utente di ritorno)", false, complete);
                return;
            }
            // Only this branch passes trackOnboarding=true. The other two never set
            // didSeeOnboarding, so a user who closes a plain paywall still counts as a first
            // launch next time.
            if (useDornetiaOnboarding())
            {
                presentPaywall(PlacementCheckAction.Companion.afterSplashPaywallAndOnboarding(),
                    "after_splash_with_onboarding (primo avvio)", true, complete);
            }
            else
            {
                presentPaywall(PlacementCheckAction.Companion.afterSplashPaywall(),
                    "after_splash (primo avvio, useDornetiaOnboarding non attivo sul documento -> nessun onboarding)", false, complete);
            }
        }
        catch (Throwable t)
        {
            // A failure while choosing or presenting the paywall still runs complete, so the
            // caller does not wait forever for a close callback.
            Log.e(TAG, "SmFlowsBridge.showAfterSplashPaywall ERRORE", t);
            complete.run();
        }
    }

    /**
     * Presenta il paywall del placement via SmFlowManager.
     *
     * @param trackOnboarding true nel ramo onboarding: alla chiusura imposta didSeeOnboarding.
     * @param onComplete eseguito alla chiusura del paywall, dopo il sync dello store.
     */
    private static void presentPaywall(PlacementCheckAction action, String log,
                                       boolean trackOnboarding, final Runnable onComplete)
    {
        Log.i(TAG, "SmFlowsBridge: showPaywall -> " + log);
        // The callback is a Kotlin function type, which is why the lambda returns Unit.INSTANCE.
        SmFlowManager.Companion.getInstance().showPaywall(
            action,
            didPurchase -> {
                Log.i(TAG, "SmFlowsBridge: paywall " + action.getValueName()
                    + " chiuso (didPurchase=" + didPurchase + ")");
                // The order matters: the onboarding flag is saved and the store is synced before
                // onComplete, so the caller goes on with an already unlocked store after a
                // purchase.
                if (trackOnboarding)
                    setDidSeeOnboarding();
                syncProStatusToStore();
                onComplete.run();
                return Unit.INSTANCE;
            },
            /*toPresent*/ true
        );
    }

    // =========================================================================
    // SBLOCCO PRO E EVENTI
    // =========================================================================

    /** Chiamato quando core::Store e' pronto: primo sync del pro status. */
    public static void onStoreReady()
    {
        // The flag must be set before the sync, because syncProStatusToStore returns at once while
        // it is false.
        sStoreReady = true;
        Log.i(TAG, "SmFlowsBridge: core::Store pronto -> primo sync del pro status");
        setStorefrontUserProperty();
        syncProStatusToStore();
    }

    /** User property `ce_storefront` dal nome dello store di core::Store. */
    private static void setStorefrontUserProperty()
    {
        // Before init there is no context for FirebaseAnalytics, so the property is silently
        // skipped.
        if (sApp == null)
            return;
        try
        {
            String storefront = CppBindings.getStoreName();
            // A null or empty store name leaves the user property unset rather than writing an
            // empty value.
            if (storefront == null || storefront.isEmpty())
            {
                Log.i(TAG, "SmFlowsBridge: storefront vuota -> ce_storefront non impostata");
                return;
            }
            FirebaseAnalytics.getInstance(sApp).setUserProperty(STOREFRONT_USER_PROPERTY, storefront);
            Log.i(TAG, "SmFlowsBridge: " + STOREFRONT_USER_PROPERTY + " = " + storefront);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.setStorefrontUserProperty ERRORE", t);
        }
    }

    /** Pro = mirror dell'SDK SMFlows oppure stato abbonamento di Dornetia. */
    private static boolean proStatusNow()
    {
        // Starts as false, so any failure while reading the mirror counts as not pro on that side.
        boolean mirrorActive = false;
        try
        {
            // A failure here, including a null value or a failed cast, only logs. mirrorActive
            // stays false and the result then depends on Dornetia alone.
            UserProStatus smf = (UserProStatus) SmFlowManager.Companion
                .getInstance().getCurrentProStatus().getValue();
            mirrorActive = smf.userIsPro();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.proStatusNow: mirror illeggibile", t);
        }
        // The user is pro if either source says so. The mirror alone cannot lock the store while
        // Dornetia still reports an active subscription.
        return mirrorActive || dornetiaSaysPro();
    }

    /** Stato abbonamento di Dornetia; false se l'SDK non e' inizializzato. */
    private static boolean dornetiaSaysPro()
    {
        try
        {
            // Returns false without touching getInstance when the SDK is not initialized.
            if (!Dornetia.Companion.getInitialized()) return false;
            SubscriptionStatus status =
                (SubscriptionStatus) Dornetia.Companion.getInstance()
                    .getSubscriptionStatus().getValue();
            // A null status value counts as not pro.
            return status != null && status.isActive();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.dornetiaSaysPro ERRORE", t);
            return false;
        }
    }

    /** Chiude con finish() l'Activity del paywall Dornetia appena esce di scena. */
    private static void closePaywallLikeTheXButton(Activity activity)
    {
        try
        {
            // Only Dornetia paywall activities are affected, and one already finishing is not
            // finished again.
            if (activity instanceof DornetiaPaywallActivity && !activity.isFinishing())
            {
                Log.i(TAG, "SmFlowsBridge: paywall uscito di scena -> finish() dell'SDK, cosi' lo stato resta consistente e i prossimi si riaprono");
                activity.finish();
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.closePaywallLikeTheXButton ERRORE", t);
        }
    }

    /** Riallineo forzato dello store al pro, bypassando il dedup di syncProStatusToStore. */
    public static void reassertProStatusToStore()
    {
        // Clearing the dedup marker makes the next sync call the native unlock or lock even when
        // the status has not changed. It still does nothing before onStoreReady.
        sLastSyncedPro = null;
        syncProStatusToStore();
    }

    /**
     * Allinea PRO_GOLD in core::Store allo stato pro (unlock/lock). Non fa nulla finche'
     * lo store non e' pronto o se lo stato non e' cambiato dall'ultimo sync.
     */
    public static void syncProStatusToStore()
    {
        // Calls made before onStoreReady are dropped, not queued. onStoreReady runs the first sync
        // itself.
        if (!sStoreReady)
            return;
        try
        {
            boolean pro = proStatusNow();
            // Example: last synced true and now true returns without a native call; last synced
            // null always goes on to lock or unlock.
            if (sLastSyncedPro != null && sLastSyncedPro == pro)
                return;
            if (pro)
                CppBindings.unlockInApp(PRO_GOLD);
            else
                CppBindings.lockInApp(PRO_GOLD);
            // Recorded only after the native call returns. If unlockInApp or lockInApp throws, the
            // old value stays and the next call tries again.
            sLastSyncedPro = pro;
            Log.i(TAG, "SmFlowsBridge.syncProStatusToStore: pro=" + pro
                + " -> core::Store " + (pro ? "unlock " : "lock ") + PRO_GOLD);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.syncProStatusToStore ERRORE", t);
        }
    }

    // Evento di uscita dallo splash verso la home, mandato una sola volta.
    private static boolean sMoveToHomeSent = false;

    private static void sendSplashMoveToHome()
    {
        // Process-wide guard: later calls, from any completion path, send nothing.
        if (sMoveToHomeSent)
            return;
        sMoveToHomeSent = true;
        sendCommonEvent(EVENT_SPLASH_MOVE_TO_HOME);
    }

    public static void sendCommonEvent(String name)
    {
        // Null or empty names are ignored without calling the SDK.
        if (name == null || name.isEmpty())
            return;
        try
        {
            SmFlowManager.Companion.getInstance().sendAnalyticsEvent(new AnalyticsEvent.Builder().name(name).build());
            Log.i(TAG, "SmFlowsBridge: evento " + name + " mandato");
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.sendCommonEvent(" + name + ") ERRORE", t);
        }
    }

    private static boolean didSeeOnboarding()
    {
        // Without a context the user is treated as a first-time user, which sends
        // showAfterSplashPaywall down the first-launch branches.
        if (sApp == null) return false;
        return sApp.getSharedPreferences(APP_PREFS, Application.MODE_PRIVATE)
            .getBoolean(KEY_DID_SEE_ONBOARDING, false);
    }

    private static void setDidSeeOnboarding()
    {
        if (sApp == null) return;
        sApp.getSharedPreferences(APP_PREFS, Application.MODE_PRIVATE).edit()
            .putBoolean(KEY_DID_SEE_ONBOARDING, true).apply();
        Log.i(TAG, "SmFlowsBridge: didSeeOnboarding = true");
    }

    /** true solo se il documento remoto ha useDornetiaOnboarding=true. */
    private static boolean useDornetiaOnboarding()
    {
        try
        {
            final Map<String, Object> doc = SmFlowManager.Companion.getInstance().originalRemoteConfigDoc();
            // Only a real Boolean true in the document enables onboarding; a string such as "true"
            // or a number yields false.
            return doc != null && Boolean.TRUE.equals(doc.get(USE_DORNETIA_ONBOARDING));
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.useDornetiaOnboarding ERRORE", t);
            return false;
        }
    }

    /** "versionName_versionCode", oppure "unknown". */
    private static String readAppVersion(Application application)
    {
        try
        {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P); older devices fall back to the int
            // versionCode field. The result has the form versionName_code.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return info.versionName + "_" + code;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge: versione non leggibile", t);
            return "unknown";
        }
    }

    // =========================================================================
    // QR
    // =========================================================================

    /** Inoltra il QR all'SDK; se la monetizzazione non e' pronta lo mette in coda e
     *  riprova ogni POLL_INTERVAL_MS per al massimo POLL_MAX_ATTEMPTS tentativi. */
    public static void handleQrCode(Uri uri)
    {
        // A null URI is ignored, and it does not clear a QR that is already waiting.
        if (uri == null)
            return;
        if (isMonetizationDone())
        {
            // A QR still waiting for the poller is older than this one and is dropped.
            sPendingQrUri = null;
            forwardQrCode(uri);
            return;
        }
        Log.i(TAG, "SmFlowsBridge: QR " + uri + " in attesa che la monetizzazione sia pronta");
        // Only the newest waiting QR is kept: two QRs scanned before the SDK is ready lead to a
        // single forward, of the second one.
        sPendingQrUri = uri;
        if (sQrPollerRunning)
            return;
        sQrPollerRunning = true;
        // The poller runs on the main looper, and its first check is posted with no delay.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            int attempts = 0;

            @Override public void run()
            {
                attempts++;
                if (isMonetizationDone())
                {
                    sQrPollerRunning = false;
                    // Reads the pending URI at delivery time, so a QR queued while the poller was
                    // running is the one that gets forwarded.
                    Uri pending = sPendingQrUri;
                    sPendingQrUri = null;
                    forwardQrCode(pending);
                    return;
                }
                if (attempts >= POLL_MAX_ATTEMPTS)
                {
                    sQrPollerRunning = false;
                    // After 120 checks the waiting QR is discarded and the poller stops; a later
                    // QR starts a new poller.
                    sPendingQrUri = null;
                    Log.e(TAG, "SmFlowsBridge: QR scartato, monetizzazione non pronta dopo 30s");
                    return;
                }
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        });
    }

    private static void forwardQrCode(Uri uri)
    {
        if (uri == null)
            return;
        try
        {
            SmFlowManager.Companion.getInstance().handleQrCode(uri);
            Log.i(TAG, "SmFlowsBridge: QR inoltrato a Dornetia -> " + uri);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.handleQrCode ERRORE", t);
        }
    }

    private static boolean isMonetizationDone()
    {
        try
        {
            // Only BaseStatus.Done counts. A null status value throws, and that exception is
            // caught below and counted as not ready.
            return SmFlowManager.Companion.getInstance().getCurrentStatus().getValue()
                .getMonetizationStatus() instanceof BaseStatus.Done;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.isMonetizationDone ERRORE", t);
            return false;
        }
    }

    // =========================================================================
    // REMOTE CONFIG, ADS E KOCHAVA
    // =========================================================================

    /** true se il remote config ha un GUID Kochava non vuoto (true anche in caso di errore). */
    public static boolean kochavaConfigured()
    {
        try
        {
            // A GUID made only of whitespace counts as not configured.
            String guid = RemoteConfigUtility.Companion.getInstance().getKochavaGuid();
            return guid != null && !guid.trim().isEmpty();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.kochavaConfigured ERRORE -> assumo configurato", t);
            // Unlike the other readers in this class, a failure here returns true.
            return true;
        }
    }

    public static boolean isRemoteConfigDone()
    {
        try
        {
            return SmFlowManager.Companion.getInstance().getCurrentStatus().getValue()
                .getRemoteConfigStatus() instanceof BaseStatus.Done;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.isRemoteConfigDone ERRORE", t);
            return false;
        }
    }

    /** Valore assegnato del test remoto, o null. */
    public static String remoteTestValue(String name, String defaultValue)
    {
        try
        {
            // A test is built with the given default, and the SDK's assigned test is read from it.
            // The result is null when the SDK returns no test or the call fails.
            RemoteTest test = RemoteTest.Companion.newTest(name, defaultValue);
            RemoteTest assigned = SmFlowManager.Companion.getInstance().readRemoteTest(test);
            if (assigned == null)
                return null;
            return assigned.getValue();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.remoteTestValue(" + name + ") ERRORE", t);
            return null;
        }
    }

    /** Valore del test adsMode; se assente, quello salvato nelle preferenze dell'SDK. */
    private static String adsMode()
    {
        // The remote value wins; the saved preference is consulted only when the remote read gives
        // null, and null comes back when neither has a value or sApp is unset.
        String mode = remoteTestValue(ADS_TEST, ADS_ON);
        if (mode != null)
            return mode;
        if (sApp == null)
            return null;
        return sApp.getSharedPreferences(SMFLOWS_PREFS, Application.MODE_PRIVATE).getString(ADS_TEST, null);
    }

    public static boolean adsEnabled()
    {
        // Only the exact value "off" disables ads. Null, "on" or any other string leaves them
        // enabled.
        return !ADS_OFF.equals(adsMode());
    }

    /**
     * Called only from the remote config poller once the status is Done, so the user property
     * reflects the assigned test.
     */
    private static void publishAdsMode()
    {
        try
        {
            if (sApp == null)
                return;
            String mode = adsMode();
            // With no mode available, the user property is left as it was.
            if (mode == null)
                return;
            FirebaseAnalytics.getInstance(sApp).setUserProperty(ADS_USER_PROPERTY, mode);
            Log.i(TAG, "SmFlowsBridge: " + ADS_USER_PROPERTY + " = " + mode);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.publishAdsMode ERRORE", t);
        }
    }

    public static void updateKochavaConsent(boolean consent)
    {
        // The latest consent is always stored first, so the value the flush sends is the most
        // recent one, even if several calls arrived while waiting.
        sPendingKochavaConsent = consent;
        if (!isRemoteConfigDone())
        {
            Log.i(TAG, "SmFlowsBridge: consenso Kochava=" + consent + " in attesa (stage 1 non concluso)");
            return;
        }
        // Once the remote config is Done the flush happens right away; before that,
        // logRemoteConfigWhenReady flushes when it sees Done.
        flushKochavaConsent();
    }

    private static void flushKochavaConsent()
    {
        Boolean pending = sPendingKochavaConsent;
        // Example: forwarded true and pending true means no call; pending false after forwarded
        // true means the SDK is called again.
        if (pending == null || pending.equals(sForwardedKochavaConsent))
            return;
        try
        {
            SmFlowManager.Companion.getInstance().updateKochavaConsent(pending);
            sForwardedKochavaConsent = pending;
            Log.i(TAG, "SmFlowsBridge: consenso Kochava inoltrato -> " + pending);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.flushKochavaConsent ERRORE", t);
        }
    }

    // =========================================================================
    // SUPPORTO E RESTORE
    // =========================================================================

    private static SupportConfig supportConfig()
    {
        try
        {
            // Any failure, including a missing config, returns null, which both callers treat as
            // no support config.
            return RemoteConfigUtility.Companion.getInstance().getConfig().getSupportConfig();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.supportConfig ERRORE", t);
            return null;
        }
    }

    public static String zendeskAppName()
    {
        SupportConfig config = supportConfig();
        // A null config or a null or empty name falls back to the constant in SmFlowsConfig.
        String name = (config == null) ? null : config.getZendeskAppName();
        if (name != null && !name.isEmpty())
            return name;
        return SmFlowsConfig.ZENDESK_APP_NAME_FALLBACK;
    }

    public static boolean supportFormAvailable()
    {
        SupportConfig config = supportConfig();
        // Only an explicit Boolean true enables the form; null or false does not.
        return config != null && Boolean.TRUE.equals(config.getZendeskEnabled());
    }

    /**
     * Restore degli acquisti: 1 = pro, 0 = non pro, -1 = errore della chiamata.
     * Se il pro non arriva subito, programma RESTORE_SYNC_ATTEMPTS sync differiti.
     */
    public static int restoreSubscription()
    {
        try
        {
            // -1 is returned only when restorePurchase itself throws; the wait and the sync below
            // never change that outcome.
            SmFlowManager.Companion.getInstance().restorePurchase();
            Log.i(TAG, "SmFlowsBridge.restoreSubscription: restorePurchase() chiamata");
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.restoreSubscription ERRORE", t);
            return -1;
        }
        // The store is synced right after the wait, whatever the wait returned.
        boolean pro = waitForProStatus();
        syncProStatusToStore();
        if (!pro)
        {
            // The three deferred syncs run on the main looper at 1.5, 3 and 4.5 s. They can unlock
            // the store later, but the value this method returns stays 0.
            Handler handler = new Handler(Looper.getMainLooper());
            for (int i = 1; i <= RESTORE_SYNC_ATTEMPTS; i++)
            {
                handler.postDelayed(new Runnable()
                {
                    @Override public void run() { syncProStatusToStore(); }
                }, i * RESTORE_SYNC_INTERVAL_MS);
            }
        }
        Log.i(TAG, "SmFlowsBridge.restoreSubscription: esito pro=" + pro);
        return pro ? 1 : 0;
    }

    /** Attende il pro fino a RESTORE_WAIT_ATTEMPTS * RESTORE_WAIT_INTERVAL_MS; mai sul main looper. */
    private static boolean waitForProStatus()
    {
        // An immediate check comes first, so a user who is already pro returns true even on the
        // main looper.
        if (proStatusNow())
            return true;
        // Sleeping on the main looper would block the UI for up to 4 s, so the wait is skipped
        // there and false is returned.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            Log.w(TAG, "SmFlowsBridge.restoreSubscription: main looper -> nessuna attesa");
            return false;
        }
        for (int i = 1; i <= RESTORE_WAIT_ATTEMPTS; i++)
        {
            try
            {
                Thread.sleep(RESTORE_WAIT_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller and ends with one last check instead
                // of ignoring the interrupt.
                Thread.currentThread().interrupt();
                return proStatusNow();
            }
            if (proStatusNow())
            {
                Log.i(TAG, "SmFlowsBridge.restoreSubscription: pro dopo " + i * RESTORE_WAIT_INTERVAL_MS + " ms");
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // FEATURE GATE -> PAYWALL
    // =========================================================================

    /** Placement dei feature gate registrati presso l'SDK. */
    private static final Set<String> ENABLED_PLACEMENTS = new HashSet<String>(Arrays.asList(
        "export_3d_click",
        "import_blueprint_click",
        "share_community_click",
        "demo_click",
        "exterior_light_click",
        "day_night_cycle_click",
        "seasons_slider_click",
        "advanced_rendering_click",
        "library_objects_click",
        "library_category_click",
        "new_project_limit",
        "import_texture_click",
        "import_texture_photo_click",
        "library_textures_click",
        "export_project_click",
        "main_store_button"
    ));

    /** Placement a quota: i primi N tap sono permessi, poi paywall. */
    private static final Set<String> QUOTA_PLACEMENTS = new HashSet<String>(Arrays.asList(
        "new_project_limit"
    ));

    /** Limiti di default, usati quando il documento remoto non ha il count del placement. */
    private static final Map<String, Integer> DEFAULT_PLACEMENT_LIMITS = new HashMap<String, Integer>();
    static {
        // Fallback limits when the remote document has no count for the name. placementLimit
        // reports them, but for names outside QUOTA_PLACEMENTS they do not change what
        // placementTrigger allows.
        DEFAULT_PLACEMENT_LIMITS.put("demo_click", Integer.valueOf(1));
        DEFAULT_PLACEMENT_LIMITS.put("library_objects_click", Integer.valueOf(3));
        DEFAULT_PLACEMENT_LIMITS.put("library_category_click", Integer.valueOf(3));
        DEFAULT_PLACEMENT_LIMITS.put("library_textures_click", Integer.valueOf(3));
        DEFAULT_PLACEMENT_LIMITS.put("new_project_limit", Integer.valueOf(1));
    }

    /** true se un tap sul placement aprirebbe il paywall (senza consumare quota). */
    public static boolean placementWillBlock(final String placementName)
    {
        // Example: new_project_limit with the default limit 1 gives false while the counter is 0
        // and true once it reaches 1. A limit of -1 gives false.
        if (!isPlacementEnabled(placementName))
            return false;
        if (!campaignWouldBlock(placementName))
            return false;
        if (QUOTA_PLACEMENTS.contains(placementName))
        {
            final int limit = rawLimit(placementName);
            return limit >= 0 && placementCounter(placementName) >= limit;
        }
        return true;
    }

    /** Esito della campagna SMFlows per il placement; false in caso di errore. */
    private static boolean campaignWouldBlock(String placementName)
    {
        // Builds a fresh NOT_BLOCKED action for each check and asks the SDK whether the campaign
        // would block it; a failure counts as not blocking.
        try
        {
            return SmFlowManager.Companion.getInstance().checkPlacementBlocked(
                new PlacementCheckAction(placementName, null, PlacementStatus.NOT_BLOCKED, null));
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.campaignWouldBlock ERRORE (" + placementName + ")", t);
            return false;
        }
    }

    /**
     * Tap su un placement: true = azione permessa, false = paywall aperto, azione annullata.
     * Sui placement a quota consuma un'unita' finche' il limite non e' raggiunto.
     */
    public static boolean placementTrigger(final String placementName)
    {
        // The quota is only consulted after the campaign says it would block, so taps on a
        // non-blocking campaign never touch the counter.
        if (isPlacementEnabled(placementName) && campaignWouldBlock(placementName))
        {
            if (QUOTA_PLACEMENTS.contains(placementName))
            {
                final int limit = rawLimit(placementName);
                // A limit of -1 means no limit, as in placementWillBlock: the tap is allowed and
                // nothing is counted.
                if (limit < 0) return true;
                // Example: new_project_limit with limit 1. The first blocked tap sees count 0,
                // writes 1 and is allowed; the next one sees 1, which is not below 1, and opens
                // the paywall.
                final int count = placementCounter(placementName);
                if (count < limit)
                {
                    setPlacementCounter(placementName, count + 1);
                    Log.i(TAG, "SmFlowsBridge.placementTrigger: " + placementName
                        + " quota " + (count + 1) + "/" + limit + " -> azione permessa");
                    return true;
                }
                Log.i(TAG, "SmFlowsBridge.placementTrigger: " + placementName
                    + " quota esaurita (" + count + "/" + limit + ") -> paywall");
            }
            // Returns false once the paywall start is posted, or true when there is no current
            // activity to host it.
            return presentPaywall(placementName);
        }
        Log.i(TAG, "SmFlowsBridge.placementTrigger: " + placementName + " non blocca -> azione permessa");
        return true;
    }

    /** Come placementTrigger, ma senza quota: paywall se la campagna blocca. */
    public static boolean placementPresent(final String placementName)
    {
        // No counter is read or written here, even for a quota placement, so a blocking campaign
        // opens the paywall at once.
        if (isPlacementEnabled(placementName) && campaignWouldBlock(placementName))
            return presentPaywall(placementName);
        return true;
    }

    /** Apre SmFlowsPaywallActivity per il placement: false = azione annullata,
     *  true = nessuna Activity corrente, azione permessa. */
    private static boolean presentPaywall(String placementName)
    {
        // Unlike the PlacementCheckAction overload, this one starts the app's own paywall activity
        // rather than the SDK's showPaywall.
        Activity host = SingletonQtApplication.getInstance().getCurrentActivity();

        if (host == null)
        {
            Log.e(TAG, "SmFlowsBridge.presentPaywall: nessuna Activity corrente -> azione permessa");
            return true;
        }
        final Activity host_ = host;
        // The start is posted to the main looper, so false goes back to the caller before the
        // activity opens, and a failure in the posted start is only logged.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    Intent gate = new Intent(host_, SmFlowsPaywallActivity.class);
                    // The placement name travels under the extra key "placement".
                    gate.putExtra("placement", placementName);
                    host_.startActivity(gate);
                    host_.overridePendingTransition(0, 0);
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "SmFlowsBridge.presentPaywall ERRORE (" + placementName + ")", t);
                }
            }
        });
        Log.i(TAG, "SmFlowsBridge.presentPaywall: " + placementName + " -> paywall, azione annullata");
        return false;
    }

    /** Contatore locale dei tap permessi sui placement a quota. */
    private static final String KEY_PLACEMENT_COUNT_PREFIX = "placement_count_";

    private static int placementCounter(String placementName)
    {
        // Without a context the count reads as 0, so a quota placement would look unused.
        if (sApp == null) return 0;
        return sApp.getSharedPreferences(APP_PREFS, Application.MODE_PRIVATE)
            .getInt(KEY_PLACEMENT_COUNT_PREFIX + placementName, 0);
    }

    private static void setPlacementCounter(String placementName, int value)
    {
        if (sApp == null) return;
        // apply writes asynchronously; the new value is visible to later reads through the same
        // preferences object right away.
        sApp.getSharedPreferences(APP_PREFS, Application.MODE_PRIVATE).edit()
            .putInt(KEY_PLACEMENT_COUNT_PREFIX + placementName, value).apply();
    }

    /** Limite del placement: -1 se non blocca. */
    public static int placementLimit(String placementName)
    {
        // An empty category skips the libraryFreeItems lookup and goes straight to rawLimit.
        return placementLimitForCategory(placementName, "");
    }

    /** Limite del placement per categoria: libraryFreeItems["placement:categoria"] dal
     *  documento remoto se presente, altrimenti rawLimit; -1 se non blocca. */
    public static int placementLimitForCategory(String placementName, String category)
    {
        // -1 means no paywall for this placement: it is not enabled or the campaign would not
        // block, and no limit is looked up.
        if (!isPlacementEnabled(placementName) || !campaignWouldBlock(placementName)) return -1;
        if (category != null && !category.isEmpty())
        {
            // Example: placement library_objects_click with category chairs looks up the key
            // "library_objects_click:chairs"; a numeric value there overrides rawLimit.
            final Integer catLimit = libraryFreeItems(placementName + ":" + category);
            if (catLimit != null)
            {
                Log.i(TAG, "SmFlowsBridge.placementLimit: " + placementName + " [" + category
                    + "] -> " + catLimit + " (categoria, documento remoto)");
                return catLimit.intValue();
            }
        }
        return rawLimit(placementName);
    }

    /** Limite effettivo: count remoto se presente, altrimenti default nel codice, altrimenti -1. */
    private static int rawLimit(String placementName)
    {
        // Example: a remote count of 5 beats the default of 3; a remote count of 0 means a quota
        // placement blocks on its first tap; with neither a remote count nor a default the result
        // is -1. Each call also writes a log line.
        final Integer fromRemote = remotePlacementCount(placementName);
        final Integer limit = (fromRemote != null)
            ? fromRemote
            : DEFAULT_PLACEMENT_LIMITS.get(placementName);
        Log.i(TAG, "SmFlowsBridge.rawLimit: " + placementName + " -> "
            + (limit == null ? -1 : limit.intValue())
            + (fromRemote != null ? " (documento remoto)" : " (default nel codice)"));
        if (limit == null) return -1;
        return limit;
    }

    /** Valore numerico di libraryFreeItems[key] nel documento remoto, o null. */
    private static Integer libraryFreeItems(String key)
    {
        try
        {
            // Anything other than a Map under libraryFreeItems, or a non-numeric value for the
            // key, gives null. A fractional number is truncated, so 2.7 becomes 2.
            final Map<String, Object> doc = SmFlowManager.Companion.getInstance().originalRemoteConfigDoc();
            final Object items = (doc == null) ? null : doc.get("libraryFreeItems");
            if (!(items instanceof Map)) return null;
            final Object value = ((Map) items).get(key);
            return (value instanceof Number) ? Integer.valueOf(((Number) value).intValue()) : null;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.libraryFreeItems ERRORE (" + key + ")", t);
            return null;
        }
    }

    /** count del placement in remotePlacements del documento remoto: null se assente o non numerico. */
    private static Integer remotePlacementCount(String placementName)
    {
        try
        {
            final Map<String, Object> doc = SmFlowManager.Companion.getInstance().originalRemoteConfigDoc();
            final Object placements = (doc == null) ? null : doc.get("remotePlacements");
            // Only the first entry whose name matches is used. If its count is missing or not a
            // number, null is returned without searching further.
            if (placements instanceof Iterable)
                for (Object placementObj : (Iterable) placements)
                {
                    if (!(placementObj instanceof Map)) continue;
                    final Map placement = (Map) placementObj;
                    if (!placementName.equals(placement.get("name"))) continue;
                    final Object count = placement.get("count");
                    return (count instanceof Number) ? Integer.valueOf(((Number) count).intValue()) : null;
                }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.remotePlacementCount ERRORE (" + placementName + ")", t);
        }
        return null;
    }

    /** Placement soggetto al gate: registrato in ENABLED_PLACEMENTS e Dornetia in uso. */
    private static boolean isPlacementEnabled(String placementName)
    {
        // Null or empty names, and names not registered in ENABLED_PLACEMENTS, are rejected before
        // the remote config is read.
        if (placementName == null || placementName.isEmpty())
            return false;
        if (!ENABLED_PLACEMENTS.contains(placementName))
            return false;
        try
        {
            // When Dornetia is not in use no placement is gated, so every trigger allows the
            // action.
            return RemoteConfigUtility.Companion.getInstance().isUsingDornetia();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.isPlacementEnabled ERRORE (" + placementName + ")", t);
            return false;
        }
    }

    // =========================================================================
    // REVIEW E SUPPORTO
    // =========================================================================

    /** Chiede all'SDK se il popup di review e' dovuto per il placement; se si', apre
     *  SmFlowsReviewActivity. */
    public static void reviewTrigger(final String placementName)
    {
        if (placementName == null || placementName.isEmpty())
            return;
        // The host activity is captured on the calling thread; the SDK is then asked on the main
        // looper.
        final Activity host = SingletonQtApplication.getInstance().getCurrentActivity();
        if (host == null)
        {
            Log.e(TAG, "SmFlowsBridge.reviewTrigger: nessuna Activity corrente");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    // The first callback opens the review activity with the force extra set to
                    // true; the second, for when no popup is due, does nothing.
                    SmFlowManager.Companion.getInstance().evaluateReviewIfNeeded(
                        new PlacementCheckAction(placementName, null, PlacementStatus.NOT_BLOCKED, null),
                        false,
                        () -> {
                            Log.i(TAG, "SmFlowsBridge.reviewTrigger: popup dovuto per '" + placementName
                                + "' -> apro SmFlowsReviewActivity");
                            Intent intent = new Intent(host, SmFlowsReviewActivity.class);
                            intent.putExtra(SmFlowsReviewActivity.EXTRA_PLACEMENT, placementName);
                            intent.putExtra(SmFlowsReviewActivity.EXTRA_FORCE, true);
                            host.startActivity(intent);
                            host.overridePendingTransition(0, 0);
                            return Unit.INSTANCE;
                        },
                        () -> Unit.INSTANCE);
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "SmFlowsBridge.reviewTrigger ERRORE", t);
                }
            }
        });
    }

    /**
     * Does not check supportFormAvailable; it opens the support activity whenever a current
     * activity exists.
     */
    public static void showSupportForm()
    {
        final Activity host = SingletonQtApplication.getInstance().getCurrentActivity();
        if (host == null)
        {
            Log.e(TAG, "SmFlowsBridge.showSupportForm: nessuna Activity corrente");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    host.startActivity(new Intent(host, SmFlowsSupportActivity.class));
                    host.overridePendingTransition(0, 0);
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "SmFlowsBridge.showSupportForm ERRORE", t);
                }
            }
        });
    }

    // =========================================================================
    // DIAGNOSTICA REMOTE CONFIG
    // =========================================================================

    /** Attende l'esito del remote config (polling, max 30s): se Done logga il documento,
     *  pubblica adsMode e inoltra il consenso Kochava in attesa; altrimenti logga l'errore. */
    public static void logRemoteConfigWhenReady()
    {
        // Polls the remote config status on the main looper every 250 ms, for at most 120 runs.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            int attempts = 0;

            @Override public void run()
            {
                // Done, NetworkError, Error and the timeout each end the polling. Only Done
                // publishes adsMode and flushes the Kochava consent; an exception in a run also
                // ends it, since nothing is posted again.
                attempts++;
                try
                {
                    BaseStatus status = SmFlowManager.Companion.getInstance()
                        .getCurrentStatus().getValue().getRemoteConfigStatus();
                    if (status instanceof BaseStatus.Done)
                    {
                        dumpRemoteConfig();
                        publishAdsMode();
                        flushKochavaConsent();
                        return;
                    }
                    if (status instanceof BaseStatus.NetworkError)
                    {
                        Log.e(TAG, "RemoteConfig: NETWORK ERROR \u2014 device offline o Firestore non raggiungibile");
                        return;
                    }
                    if (status instanceof BaseStatus.Error)
                    {
                        String message = status.getMessage();
                        Log.e(TAG, "RemoteConfig: ERRORE -> " + message);
                        // A message containing PERMISSION_DENIED gets its own explanation; any
                        // other error message is logged as a missing or unreadable document.
                        if (message != null && message.contains("PERMISSION_DENIED"))
                        {
                            Log.e(TAG, "  -> non e' il documento: sono le Firestore security rules del progetto Firebase a negare la lettura. smflows legge senza auth, quindi AppConfig deve essere leggibile pubblicamente (come negli altri progetti SMFlows).");
                            return;
                        }
                        Log.e(TAG, "  -> documento '" + DOC_ID + "' inesistente o non deserializzabile?");
                        return;
                    }
                    if (attempts >= POLL_MAX_ATTEMPTS)
                    {
                        Log.e(TAG, "RemoteConfig: timeout dopo 30s, stato ancora '" + status.getMessage() + "'");
                        return;
                    }
                    handler.postDelayed(this, POLL_INTERVAL_MS);
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "SmFlowsBridge.logRemoteConfigWhenReady ERRORE", t);
                }
            }
        });
    }

    /** Data di prima installazione: quella salvata dall'SDK, altrimenti quella del PackageManager; -1 se ignota. */
    private static long firstInstallTimeMs()
    {
        // Returns -1 before init. A saved value of 0 or less falls through to the PackageManager
        // install time.
        if (sApp == null)
            return -1L;
        try
        {
            long saved = sApp.getSharedPreferences("config_shared", Application.MODE_PRIVATE)
                .getLong("firstTimeInstall", -1L);
            if (saved > 0L)
                return saved;
            return sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0).firstInstallTime;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.firstInstallTimeMs ERRORE", t);
            return -1L;
        }
    }

    /** Logga il test isAppFree e la coorte (old/new) usata da shouldMonetizeUser. */
    private static void logGradualMonetization()
    {
        try
        {
            // The cohort is recomputed here for the log only, from the SDK flag and the install
            // cutoff date; no state is changed.
            RemoteTest test = SmFlowManager.Companion.getInstance().readRemoteTest(RemoteTest.Companion.appIsFree());
            String appIsFree = (test == null) ? null : test.getValue();
            Log.i(TAG, "isAppFree assegnato = " + appIsFree
                + (APP_IS_FREE_YES.equals(appIsFree) ? " -> app GRATIS (forceProFromTest)" : " -> app monetizzata da questo test"));

            RemoteConfigUtility config = RemoteConfigUtility.Companion.getInstance();
            boolean initFlag = SmFlowManager.Companion.getInstance().userIsOld();
            Date oldUsersDate = config.getOldUsersInstallDate();
            long firstInstall = firstInstallTimeMs();
            // Both dates must be known. Example: an install time earlier than oldUsersDate makes
            // beforeCutoff true, and with it the cohort old, even if the SDK flag is false.
            boolean beforeCutoff = oldUsersDate != null && firstInstall > 0L
                && new Date(firstInstall).before(oldUsersDate);
            boolean isOld = initFlag || beforeCutoff;
            boolean shouldMonetize = config.shouldMonetizeUser(isOld);
            Log.i(TAG, "coorte = " + (isOld ? "old" : "new")
                + " (initFlag=" + initFlag
                + " beforeCutoff=" + beforeCutoff
                + " firstInstall=" + (firstInstall > 0L ? new Date(firstInstall).toString() : "n/d")
                + " oldUsersDate=" + (oldUsersDate != null ? oldUsersDate.toString() : "assente")
                + ") -> shouldMonetizeUser = " + shouldMonetize
                + (shouldMonetize ? "" : " (percentuale -> app gratis)"));
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SmFlowsBridge.logGradualMonetization ERRORE", t);
        }
    }

    private static void dumpRemoteConfig()
    {
        // Called only from the remote config poller on Done. It logs every key and value of the
        // document, then the assigned tests and the support settings.
        SmFlowManager smf = SmFlowManager.Companion.getInstance();
        Log.i(TAG, "=== RemoteConfig OK (doc '" + DOC_ID + "') ===");
        Map<String, Object> doc = smf.originalRemoteConfigDoc();
        if (doc == null)
        {
            Log.e(TAG, "RemoteConfig: stato Done ma documento nullo");
        }
        else
        {
            Log.i(TAG, "chiavi (" + doc.size() + "): " + doc.keySet());
            for (Map.Entry<String, Object> entry : doc.entrySet())
                Log.i(TAG, "  " + entry.getKey() + " = " + entry.getValue());
        }
        // The default "dornetia" only affects this log line.
        Log.i(TAG, "paywallMethod assegnato = " + remoteTestValue("paywallMethod", "dornetia"));
        // adsMode is read twice here, since adsEnabled calls it again.
        Log.i(TAG, "adsMode assegnato = " + adsMode() + " -> ads "
            + (adsEnabled() ? "ATTIVE" : "DISABILITATE"));
        logGradualMonetization();
        Log.i(TAG, "supportForm = " + (supportFormAvailable() ? "disponibile" : "NON disponibile")
            + " (zendeskAppName='" + zendeskAppName() + "')");
        Log.i(TAG, "appVersion = " + smf.getAppVersion() + " | analyticsUserId = " + smf.analyticsUserId()
            + " | userIsOld = " + smf.userIsOld());
        Log.i(TAG, "=== fine RemoteConfig ===");
    }
}
