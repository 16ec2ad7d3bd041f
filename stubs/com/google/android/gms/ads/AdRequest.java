// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: an ad request with no options; this device is never a test device.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }

    public boolean isTestDevice(Context context)
    {
        return false;
    }
}
