// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose version with this API is not
// served here: an ad error, with the message this stand-in gives it.
package com.google.android.gms.ads;

public class AdError
{
    private final String message;

    public AdError(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ": " + message;
    }
}
