// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which no registry serves.
// The app uses it only on a path it never takes (InAppInterface uses IAP v2): the point in
// the purchase history a purchase-updates request starts from.
package com.amazon.inapp.purchasing;

public final class Offset
{
    public static final Offset BEGINNING = new Offset();

    private Offset()
    {
    }
}
