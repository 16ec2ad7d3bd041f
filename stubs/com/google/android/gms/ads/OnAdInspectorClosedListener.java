// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: told when the ad inspector closes.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener
{
    void onAdInspectorClosed(AdInspectorError error);
}
