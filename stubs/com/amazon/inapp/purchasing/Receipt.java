// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which no registry serves.
// The app uses it only on a path it never takes (InAppInterface uses IAP v2): the receipt of a
// purchase.
package com.amazon.inapp.purchasing;

public abstract class Receipt
{
    public abstract String getItemType();

    public abstract String getSku();

    public abstract String getPurchaseToken();
}
