// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves:
// holds the listener told when a consent form is dismissed (error null when all went well).
package com.google.android.ump;

public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }
}
