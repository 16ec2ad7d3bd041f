// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: the error reported when an ad does not load (always, here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError
{
    public LoadAdError(String message)
    {
        super(message);
    }
}
