// Stand-in for the old Fabric Crashlytics SDK (com.crashlytics.android), which no registry serves:
// a reported exception is written to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
    public static void logException(Throwable throwable)
    {
        Log.e("Crashlytics", "logException", throwable);
    }
}
