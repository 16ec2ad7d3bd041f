// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: the SDK entry point. It starts with no ad network adapter (reported on the main thread, as the
// SDK does) and has no ad inspector.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds
{
    public static void initialize(Context context, OnInitializationCompleteListener listener)
    {
        Log.i("MobileAds", "initialize: no ad network adapters");
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }

    public static String getVersion()
    {
        return "stand-in";
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener)
    {
        Log.i("MobileAds", "openAdInspector: no ad inspector here");
        listener.onAdInspectorClosed(new AdInspectorError("no ad inspector in this stand-in"));
    }
}
