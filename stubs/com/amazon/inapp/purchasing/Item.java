// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which no registry serves.
// The app uses it only on a path it never takes (InAppInterface uses IAP v2): a product's data.
package com.amazon.inapp.purchasing;

public abstract class Item
{
    public abstract String getSku();

    public abstract String getTitle();

    public abstract String getPrice();

    public abstract String getDescription();
}
