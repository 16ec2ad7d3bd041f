// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves:
// the user's consent state. Consent is not required here: an update succeeds at once, ads may be
// requested and no privacy options form is needed. Each call is logged.
package com.google.android.ump;

import android.app.Activity;
import android.util.Log;

public class ConsentInformation
{
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError error);
    }

    ConsentInformation()
    {
    }

    /**
     * onSuccess is called before this returns. UMP's own update reports later, on the main thread.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
    {
        Log.i("UMP", "requestConsentInfoUpdate: consent not required");
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds()
    {
        Log.i("UMP", "canRequestAds: true");
        return true;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        Log.i("UMP", "getPrivacyOptionsRequirementStatus: NOT_REQUIRED");
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
