// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), which no registry serves.
// The app uses it only on a path it never takes (InAppInterface uses IAP v2): the request entry points.
// The store is unavailable here: each request is logged and given an id but never answered, so
// nothing is ever bought.
package com.amazon.inapp.purchasing;

import android.util.Log;

import java.util.Set;
import java.util.UUID;

public class PurchasingManager
{
    private static String request(String what)
    {
        String requestId = UUID.randomUUID().toString();
        Log.i("PurchasingManager", what + " " + requestId + ": store unavailable, no answer");
        return requestId;
    }

    public static void registerObserver(BasePurchasingObserver observer)
    {
        Log.i("PurchasingManager", "registerObserver: store unavailable");
    }

    public static String initiateGetUserIdRequest()
    {
        return request("initiateGetUserIdRequest");
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset)
    {
        return request("initiatePurchaseUpdatesRequest");
    }

    public static String initiateItemDataRequest(Set<String> skus)
    {
        return request("initiateItemDataRequest " + skus);
    }

    public static String initiatePurchaseRequest(String sku)
    {
        return request("initiatePurchaseRequest " + sku);
    }
}
