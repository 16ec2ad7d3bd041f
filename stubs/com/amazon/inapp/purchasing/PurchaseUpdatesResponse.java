// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which no registry serves.
// The app uses it only on a path it never takes (InAppInterface uses IAP v2): the answer to a
// purchase-updates request (never made here, since requests are not answered).
package com.amazon.inapp.purchasing;

import java.util.Set;

public abstract class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL }

    public abstract PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus();

    public abstract Set<Receipt> getReceipts();
}
