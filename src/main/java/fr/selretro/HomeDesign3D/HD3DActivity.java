package fr.selretro.HomeDesign3D;

import android.os.Bundle;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Activity principale (launcher): ospita il core Qt, si registra come activity corrente
 * e avvia lo splash SMFlows.
 */
public class HD3DActivity extends QtActivity
{
    /** Tenuto da chi scrive saved_data/protected_data e dal backup agent. */
    static final Object sDataLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SingletonQtApplication.getInstance().setCurrentActivity(this);
        SmFlowsBridge.startSplash(this);
    }
}
