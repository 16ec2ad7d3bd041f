// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: the state of one ad network adapter (there are none here).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus
{
    String getDescription();

    int getLatency();
}
