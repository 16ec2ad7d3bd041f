// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: the banner size. A smart banner spans the screen width and is 32 dp high on screens up to 400 dp
// high, 50 dp up to 720 dp and 90 dp above.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize
{
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize()
    {
    }

    public int getHeightInPixels(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        return Math.round(heightDp * metrics.density);
    }
}
