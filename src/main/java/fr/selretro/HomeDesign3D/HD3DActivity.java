package fr.selretro.HomeDesign3D;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.qtproject.qt5.android.bindings.QtActivity;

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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SingletonQtApplication.getInstance().setCurrentActivity(this);
        SmFlowsBridge.startSplash(this);
        forwardQrCode(getIntent());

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
}
