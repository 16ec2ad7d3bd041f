// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: the state of the ad network adapters after MobileAds.initialize.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus
{
    Map<String, AdapterStatus> getAdapterStatusMap();
}
