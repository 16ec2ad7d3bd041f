// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves:
// consent is not required, so no form is ever shown and each form call reports its dismissal
// (with no error) at once. Each call is logged.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform
{
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context)
    {
        Log.i("UMP", "getConsentInformation");
        return consentInformation;
    }

    /**
     * The listener is called before this returns. UMP's own call reports later.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        Log.i("UMP", "loadAndShowConsentFormIfRequired: not required, no form");
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        Log.i("UMP", "showPrivacyOptionsForm: not required, no form");
        listener.onConsentFormDismissed(null);
    }
}
