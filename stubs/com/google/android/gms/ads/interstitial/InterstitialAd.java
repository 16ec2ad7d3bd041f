// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: a full-screen ad. No interstitial ever loads: load reports a LoadAdError on the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd
{
    /**
     * There is no main-thread check here. The SDK requires load to be called on the main thread.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback)
    {
        Log.i("MobileAds", "InterstitialAd.load " + adUnitId + ": no ad loads here");
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError("no ad for " + adUnitId)));
    }

    public abstract String getAdUnitId();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
