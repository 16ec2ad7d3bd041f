// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which no registry serves.
// The app uses it only on a path it never takes (InAppInterface uses IAP v2): the answer to a
// purchase request (never made here, since requests are not answered).
package com.amazon.inapp.purchasing;

public abstract class PurchaseResponse
{
    public enum PurchaseRequestStatus { SUCCESSFUL }

    public abstract PurchaseRequestStatus getPurchaseRequestStatus();

    public abstract Receipt getReceipt();
}
