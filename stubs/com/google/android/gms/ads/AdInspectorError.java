// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: the error reported when the ad inspector closes (it never opens here).
package com.google.android.gms.ads;

public class AdInspectorError extends AdError
{
    public AdInspectorError(String message)
    {
        super(message);
    }
}
