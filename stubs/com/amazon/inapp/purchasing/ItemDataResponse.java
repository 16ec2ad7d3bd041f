// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which no registry serves.
// The app uses it only on a path it never takes (InAppInterface uses IAP v2): the answer to an
// item data request (never made here, since requests are not answered).
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public abstract class ItemDataResponse
{
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    public abstract ItemDataRequestStatus getItemDataRequestStatus();

    public abstract Set<String> getUnavailableSkus();

    public abstract Map<String, Item> getItemData();
}
