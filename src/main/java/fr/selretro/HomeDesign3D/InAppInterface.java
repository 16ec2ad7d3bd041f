/*
 * Bridges in-app purchases between the app's native side and one of two stores, chosen at run time
 * by the marketPlace string: Google Play Billing, or the Amazon IAP SDK in its v2
 * PurchasingService form or its v1 PurchasingManager form, as picked by amazonInAppVersion. Public
 * methods such as checkStoreAvailable, getInAppInfo, buyInApp, restoreInApps and resetInApps start
 * asynchronous store requests, and the store answers through the listener and observer callbacks
 * implemented here. Those callbacks fill the shared static inAppInfos cache of title, price and
 * description JSON per SKU, unlock SKUs, and report availability and the end of store activity
 * through CppBindings. initializeInAppBillingService must run first, because every branch reads
 * marketPlace and the Google paths use the BillingClient it creates.
 */
package fr.selretro.HomeDesign3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Extends the v1 observer base and implements the v2 and Google listener interfaces, so that one
 * instance receives the callbacks of every supported store API.
 */
public class InAppInterface extends BasePurchasingObserver
implements PurchasingListener,
           BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener

{
    /**
     * Selects the store path in every public entry point. Only "googlePlay" and "amazon" are
     * handled; with any other value the methods log or do nothing. It stays "amazon" until
     * initializeInAppBillingService overwrites it.
     */
    public String marketPlace = "amazon";
    /**
     * Static cache keyed by SKU. Each value is a JSONObject with title, price and description, and
     * Google entries also carry productId. The product callbacks fill it and getInAppInfo reads
     * it; being static, it is shared by every instance and by both stores.
     */
    static final Map<String, JSONObject> inAppInfos = new HashMap<>();
    /**
     * Set by the constructor, so getInstance returns the most recently built instance, or null
     * before any instance exists.
     */
    private static InAppInterface mInstance = null;

    /**
     * The reconnect delay starts at one second and doubles after each failed Google connection, up
     * to fifteen minutes (900000 ms).
     */
    private static final long GOOGLE_RECONNECT_TIMER_START_MILLISECONDS = 1 * 1000L;
    private static final long GOOGLE_RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;
    /**
     * Bound to the main looper, so delayed reconnect attempts run on the UI thread.
     */
    private static final Handler mGoogleHandler = new Handler(Looper.getMainLooper());
    //In App Billing
    static boolean smLogInAppPurchase = true;
    /**
     * ProductDetails per product id, filled by onProductDetailsResponse. buyInApp can only launch
     * a purchase for an SKU found here, so a product request must complete before buying.
     */
    private static final Map<String, ProductDetails> mGoogleInAppProductDetails = new HashMap<>();

    private BillingClient              mGoogleBillingClient;
    /**
     * SKU of the Google purchase in flight, used only for the cancel analytics event in
     * onPurchasesUpdated; it is reset to an empty string when the flow ends or fails to start.
     */
    private String                     mGooglePurshasingSku;
    /**
     * Delay before the next reconnect attempt. It is doubled after each scheduled retry and reset
     * to the start value after a successful setup.
     */
    private long                       mGoogleReconnectMilliseconds = GOOGLE_RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * True only between a successful onBillingSetupFinished and the next disconnection;
     * checkStoreAvailable reports this flag directly.
     */
    private boolean                    mGoogleBillingSetupComplete = false;

    /**
     * Tested on every Amazon path: "v2" uses PurchasingService, "v1" uses PurchasingManager.
     */
    static String amazonInAppVersion = "v2";
    /**
     * amazonUserId and amazonMarketplace are filled by a successful v2 user data response and
     * cleared by any other status.
     */
    private String amazonUserId = null;
    private String amazonMarketplace = null;
    /**
     * User id taken from a successful v1 user id response.
     */
    private String currentUserID = null;

    public static InAppInterface getInstance() { return  mInstance; }

    /**
     * Passes the activity to BasePurchasingObserver and records this object as the instance
     * returned by getInstance.
     */
    public InAppInterface(Activity activity) {
      super(activity);
      mInstance = this;
    }

    /**
     * Writes at error level with a tag built from the current marketPlace; nothing is written
     * while smLogInAppPurchase is false.
     */
    public void logInAppPurchase(String logMessage){
        if( smLogInAppPurchase)
          Log.e( "HD3D store " + marketPlace, logMessage);
    }

    /**
     * Records the store name and registers with that store. Answers from the store arrive later
     * through this instance's callbacks.
     */
    public void initializeInAppBillingService(String _marketPlace)
    {
        marketPlace = _marketPlace;
        logInAppPurchase("initializeInAppBillingService : " + marketPlace);

        if( marketPlace.equals("googlePlay"))
        {
          // Repeated calls for Google Play reuse the existing client, so the connection is started
          // only once.
          if (mGoogleBillingClient == null) {
            // Builds the client against the current activity, with this object as the purchases
            // listener and with pending one-time purchases enabled.
            mGoogleBillingClient = BillingClient.newBuilder(SingletonQtApplication.getInstance().getCurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build()
                    )
                    .build();

            // The connection is asynchronous. Its result comes to onBillingSetupFinished, and
            // mGoogleBillingSetupComplete stays false until then.
            mGoogleBillingClient.startConnection(this);
          } // else already initialized
        }
        else if( marketPlace.equals("amazon"))
        {
            logInAppPurchase("In App Amazon " + amazonInAppVersion);
            if( amazonInAppVersion.equals("v2"))
            {
                logInAppPurchase("Amazon PurchasingService.registerListener");
                // Registers this object for the v2 callbacks: user data, product data, purchase
                // and purchase updates. Registration uses the application context.
                PurchasingService.registerListener(SingletonQtApplication.getInstance().getCurrentActivity().getApplicationContext(), this);
                // Logs whether the Appstore SDK is in sandbox mode by comparing the licensing mode
                // name with SANDBOX.
                logInAppPurchase("IS_SANDBOX_MODE:" + AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode()));
            }
            else if( amazonInAppVersion.equals("v1"))
            {
                logInAppPurchase("Amazon PurchasingManager.registerObserver");
                // v1 answers arrive through the BasePurchasingObserver overrides below.
                PurchasingManager.registerObserver(this);
            }
            else
            {
                // With any other version nothing is registered, so no Amazon callbacks will
                // arrive.
                logInAppPurchase("Error Amazon in app version not implemented");
            }

        }
    }

    /**
     * For Google Play the answer is immediate, taken from the setup flag. For Amazon this only
     * sends a request, and availability is reported later by onUserDataResponse (v2) or
     * onGetUserIdResponse (v1). For any other market nothing is reported.
     */
    public void checkStoreAvailable() {
        if( marketPlace.equals("googlePlay")) {
            // Reports 1 when setup has succeeded and no disconnection has followed since,
            // otherwise 0.
            CppBindings.setStoreAvailable((mGoogleBillingSetupComplete) ? 1 : 0);
            logInAppPurchase("checkStoreAvailable " +  mGoogleBillingSetupComplete );
            CppBindings.storeAvailableJustChecked();
        }
        else if( marketPlace.equals("amazon")) {
          if( amazonInAppVersion.equals("v2"))
          {
              logInAppPurchase("PurchasingService.getUserData");
              // The answer is delivered to onUserDataResponse.
              PurchasingService.getUserData();
          }
          else
          {
              logInAppPurchase("PurchasingManager.initiateGetUserIdRequest");
              // The answer is delivered to onGetUserIdResponse.
              PurchasingManager.initiateGetUserIdRequest();
          }
        }
    }

    /*
     * Amazon In App V1 ---------------------------------------------------------------------------
     */
    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        logInAppPurchase( "onSdkAvailable : " + isSandboxMode);
    }
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        logInAppPurchase( "onGetUserIdResponse response : " + getUserIdResponse);
        // On success this records the user id and at once requests all purchase updates from the
        // beginning, so owned items get unlocked through onPurchaseUpdatesResponse.
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            currentUserID = getUserIdResponse.getUserId();
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
            CppBindings.setStoreAvailable(1);
        }
        else
        {
            logInAppPurchase( "onGetUserIdResponse error" );
            CppBindings.setStoreAvailable(0);
        }

       // Runs for both outcomes, so the native side always learns that the check has finished.
       CppBindings.storeAvailableJustChecked();
    }
    @Override
    public void onItemDataResponse(final ItemDataResponse response) {
        logInAppPurchase( "onItemDataResponse response : " + response);
        // SUCCESSFUL_WITH_UNAVAILABLE_SKUS logs the missing SKUs and then falls through to
        // SUCCESSFUL, so the items that were found are still cached.
        switch (response.getItemDataRequestStatus()) {
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
            for (String s : response.getUnavailableSkus()) logInAppPurchase( "Unavailable SKU:" + s);
            case SUCCESSFUL:
                try {
                    Map<String, Item> itemData = response.getItemData();
                    for(String key : itemData.keySet() )
                    {
                        Item item = itemData.get(key);
                        // An SKU that is already cached is not overwritten, and the change
                        // notification fires only for new entries.
                        if( inAppInfos.get(item.getSku()) == null) {
                            JSONObject productInfoJSON = new JSONObject();
                            productInfoJSON.put("title", item.getTitle());
                            productInfoJSON.put("price", item.getPrice());
                            productInfoJSON.put("description", item.getDescription());
                            inAppInfos.put( item.getSku(), productInfoJSON);
                            CppBindings.storeInAppDatasChanged();
                        }
                    }
                }
                catch(Exception e){ logInAppPurchase("Error : " + e);  }
                return;
            // FAILED only logs and falls through to default, leaving the cache unchanged.
            case FAILED:
                logInAppPurchase( "ItemDataRequestStatus: FAILED" );
            default:
                return;
        }
    }
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        logInAppPurchase ("onPurchaseResponse response : " + purchaseResponse);
        // Only a successful response unlocks the receipt's SKU and logs the completion event.
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
          final Receipt receipt = purchaseResponse.getReceipt();
          receipt.getItemType();
          final String sku = receipt.getSku();
          receipt.getPurchaseToken();
          PlatformSpecifications.analyticsLogEvent("Buy_inapp_complete", new String[]{"inapp_id", sku}, 0);
          CppBindings.unlockInApp( sku);
        }

        // Sent for every status, success or not.
        CppBindings.storeActivityJustFinished();
    }
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Retrieve the receipts returned by this request
        logInAppPurchase( "onPurchaseUpdatesResponse response : " + purchaseUpdatesResponse);
        // On success every receipt's SKU is unlocked; other statuses are ignored. Unlike the v2
        // handler, this one does no cancel check and sends no fulfillment.
        switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
            case SUCCESSFUL:
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    final String sku = receipt.getSku();
                    CppBindings.unlockInApp( sku);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse)
    {
        logInAppPurchase("onUserDataResponse : " + userDataResponse);
        // Every status other than SUCCESSFUL clears the stored user id and marketplace and reports
        // the store unavailable. storeAvailableJustChecked follows in all cases.
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        switch (status)
        {
            case SUCCESSFUL:
                logInAppPurchase("onUserDataResponse() SUCCESSFUL");
                this.amazonUserId = userDataResponse.getUserData().getUserId();
                this.amazonMarketplace = userDataResponse.getUserData().getMarketplace();
                CppBindings.setStoreAvailable(1);
                break;

            case FAILED:
                logInAppPurchase("onUserDataResponse() FAILED");
                this.amazonUserId = null;
                this.amazonMarketplace = null;
                CppBindings.setStoreAvailable(0);
                break;

            case NOT_SUPPORTED:
                logInAppPurchase("onUserDataResponse() NOT_SUPPORTED");
                this.amazonUserId = null;
                this.amazonMarketplace = null;
                CppBindings.setStoreAvailable(0);
                break;

            default:
                this.amazonUserId = null;
                this.amazonMarketplace = null;
                CppBindings.setStoreAvailable(0);
                break;
        }

        CppBindings.storeAvailableJustChecked();
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        logInAppPurchase("onProductDataResponse : " + response);

        // Caches each returned product that is not yet in inAppInfos, in the same way as the v1
        // item handler. NOT_SUPPORTED and FAILED mark the store unavailable; any other status does
        // nothing.
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status)
        {
            case SUCCESSFUL:
                final Map<String, Product> products = response.getProductData();
                try
                {
                    for (final String key : products.keySet())
                    {
                        final Product product = products.get(key);
                        if( inAppInfos.get(product.getSku()) == null)
                        {
                            final JSONObject productInfoJSON = new JSONObject();
                            productInfoJSON.put("title", product.getTitle());
                            productInfoJSON.put("price", product.getPrice());
                            productInfoJSON.put("description", product.getDescription());
                            inAppInfos.put( product.getSku(), productInfoJSON);
                            // Notifies once per newly cached product, so a response with three new
                            // SKUs triggers three notifications.
                            CppBindings.storeInAppDatasChanged();
                        }
                    }
                }
                catch(Exception e)
                {
                    // The try encloses the whole loop, so a JSON error stops it and the products
                    // after the failing one are not cached.
                    logInAppPurchase("Error : " + e);
                }

                break;

            case NOT_SUPPORTED:
            case FAILED:
                logInAppPurchase("onProductDataResponse Error : " + status);
                CppBindings.setStoreAvailable(0);
                break;
        }
    }
    @Override
    public void onPurchaseResponse(final com.amazon.device.iap.model.PurchaseResponse response) {
        logInAppPurchase("onPurchaseResponse : " + response);
        // On SUCCESSFUL, a receipt that is not canceled unlocks its SKU and is reported to the
        // store as fulfilled; a canceled receipt gets neither. ALREADY_PURCHASED shows a dialog
        // instead of unlocking. Other statuses only reach the final notification.
        final com.amazon.device.iap.model.PurchaseResponse.RequestStatus status = response.getRequestStatus();
        switch (status)
        {
            case SUCCESSFUL:
                logInAppPurchase("onPurchaseResponse() SUCCESSFUL");
                final String sku;
                if(!response.getReceipt().isCanceled()) {
                    sku = response.getReceipt().getSku();
                    PlatformSpecifications.analyticsLogEvent("Buy_inapp_complete", new String[]{"inapp_id", sku, "OS", "Android"}, 0);
                    CppBindings.unlockInApp( sku);
                    // Fulfillment is sent after the unlock and is keyed by the receipt id.
                    PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                }
                break;

            case ALREADY_PURCHASED:
                logInAppPurchase("onPurchaseResponse() ALREADY_PURCHASED");
                // This branch does not unlock anything; owned items are unlocked when
                // restoreInApps gets a purchase updates response.
                AlertDialog dialog = new AlertDialog.Builder( SingletonQtApplication.getInstance().getCurrentActivity()).create();
                dialog.setTitle("Already purchased");
                dialog.setMessage("Already purchased, but restore was not called, can't unlock");
                dialog.show();
                break;
        }
        // Sent for every status, failures included, so the native side is told the purchase
        // attempt has ended.
        CppBindings.storeActivityJustFinished();
    }

    @Override
    public void onPurchaseUpdatesResponse(final com.amazon.device.iap.model.PurchaseUpdatesResponse response) {
        logInAppPurchase("onPurchaseUpdatesResponse : " + response);
        final com.amazon.device.iap.model.PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status)
        {
            // Unlock and fulfill every receipt that was not canceled.
            case SUCCESSFUL:
                final List<com.amazon.device.iap.model.Receipt> receipts = response.getReceipts();
                for (final com.amazon.device.iap.model.Receipt receipt : receipts) {
                    if (!receipt.isCanceled() ) {
                        CppBindings.unlockInApp(receipt.getSku());
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(),FulfillmentResult.FULFILLED);
                    }
                }
                break;

            // FAILED and NOT_SUPPORTED mark the store unavailable and leave unlocked items as they
            // are.
            case FAILED:
            case NOT_SUPPORTED:
                logInAppPurchase("onPurchaseUpdatesResponse FAILED ");
                CppBindings.setStoreAvailable(0);
                break;
        }
    }

    /*
     * Google In App ------------------------------------------------------------------------------
     */

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The native side is told the store activity has ended before any result is examined,
        // whatever the response code.
        CppBindings.setStoreActivityJustFinished();
        // An OK code with a null purchase list matches none of the specific branches and ends in
        // the generic error log.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            logInAppPurchase("GooglePlay onPurchasesUpdated OK " + billingResult.getResponseCode());
            processPurchaseList(purchases);
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            logInAppPurchase("GooglePlay onPurchasesUpdated USER_CANCELED " + billingResult.getResponseCode());
            // The cancel event uses the SKU that buyInApp saved.
            PlatformSpecifications.analyticsLogEvent("Buy_inapp_cancelled", new String[]{"inapp_id", mGooglePurshasingSku, "OS", "Android"}, 0);
        }
        else if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            logInAppPurchase("GooglePlay onPurchasesUpdated ITEM_ALREADY_OWNED " + billingResult.getResponseCode());
        }
        else if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
        {
            logInAppPurchase("GooglePlay onPurchasesUpdated ITEM_ALREADY_OWNED " + billingResult.getResponseCode());
            logInAppPurchase("Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
        }
        else
        {
            logInAppPurchase("GooglePlay onPurchasesUpdated error " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }

        // Cleared after every outcome, so a later callback does not reuse this SKU.
        mGooglePurshasingSku = "";
    }

    /**
     * Shared by new purchases and by restoreInApps. Entries not in the PURCHASED state, such as
     * pending ones, are skipped: they are neither unlocked nor acknowledged. Each product of a
     * purchased entry is unlocked and logged, and then the purchase is acknowledged if it is not
     * already.
     */
    private void processPurchaseList(final List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            for (String product : purchase.getProducts())
            {
                PlatformSpecifications.analyticsLogEvent("Buy_inapp_complete", new String[]{"inapp_id", product}, 0);
                CppBindings.unlockInApp( product);
                logInAppPurchase("InAppInterface Unlocked " + product);
            }

            // Acknowledgement comes after the unlock. If it fails, isAcknowledged stays false, so
            // it is attempted again the next time this purchase passes through here.
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // The callback logs only success; other result codes pass without a message.
                mGoogleBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResult -> {
                    if (acknowledgePurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        logInAppPurchase("InAppInterface Purchase Acknowledged");
                    }
                });
            }
        }
    }

    /**
     * Schedules one reconnect on the main thread after the current delay, then doubles the delay
     * for the next failure.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        mGoogleHandler.postDelayed(
                () -> mGoogleBillingClient.startConnection(this),
                mGoogleReconnectMilliseconds
        );

        // The cap is applied after doubling, so the delays are 1, 2, 4, and so on up to 512
        // seconds, and 900 seconds after that, because 1024 exceeds the 900-second cap.
        mGoogleReconnectMilliseconds = Math.min(mGoogleReconnectMilliseconds * 2, GOOGLE_RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        logInAppPurchase("InAppInterface onBillingSetupFinished "+ responseCode + " " + billingResult.getDebugMessage());

        // On failure the store is reported unavailable and a retry is scheduled; the ready flag is
        // left as it was.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            logInAppPurchase("InAppInterface onBillingSetupFinished NOT OK");
            CppBindings.setStoreAvailable(0);
            retryBillingServiceConnectionWithExponentialBackoff();
            return;
        }

        // Resetting the backoff means a later disconnection starts again from the one-second
        // delay.
        mGoogleReconnectMilliseconds = GOOGLE_RECONNECT_TIMER_START_MILLISECONDS;
        mGoogleBillingSetupComplete = true;

        logInAppPurchase("InAppInterface onBillingSetupFinished OK");

        CppBindings.setStoreAvailable(1);
        // Restoring after every successful setup unlocks owned items each time the connection is
        // established.
        restoreInApps();

    }

    @Override
    public void onBillingServiceDisconnected() {
        logInAppPurchase("InAppInterface onBillingServiceDisconnected");
        // Clears the flag before retrying, so checkStoreAvailable reports 0 until setup succeeds
        // again.
        mGoogleBillingSetupComplete = false;
        CppBindings.setStoreAvailable(0);
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        final int responseCode = billingResult.getResponseCode();
        final String extraDebugMessage = billingResult.getDebugMessage();
        // Only OK changes state; every other code is just logged with its debug message.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                // A null result object is treated like an empty list.
                final List<ProductDetails> productDetailsList =
                        queryProductDetailsResult == null ? null : queryProductDetailsResult.getProductDetailsList();

                if (productDetailsList == null || productDetailsList.isEmpty()) {
                    logInAppPurchase ("onProductDetailsResponse: Found null or empty ProductDetails. "
                           + "Check to see if the products you requested are correctly published "
                           + "in the Google Play Console.");
                }
                else
                {
                    for( ProductDetails productDetails : productDetailsList ) {
                        try {
                            // Versione classica (es. bundles con un solo prezzo): We want the one-time purchase offer details for the product.
                            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

                            // A product without a one-time offer is left out of both caches, so
                            // buyInApp returns -1 for it.
                            if (offerDetails == null) {
                                logInAppPurchase("onProductDetailsResponse: nessuna one-time offer per "
                                        + productDetails.getProductId() + ", prodotto ignorato");
                                continue;
                            }
                            logInAppPurchase(productDetails.getTitle());
                            logInAppPurchase(offerDetails.getFormattedPrice());
                            logInAppPurchase(productDetails.getDescription());
                            logInAppPurchase(productDetails.getProductId());
                            final JSONObject productInfoJSON = new JSONObject();
                            productInfoJSON.put("title", productDetails.getTitle());
                            productInfoJSON.put("price", offerDetails.getFormattedPrice());
                            productInfoJSON.put("description", productDetails.getDescription());
                            productInfoJSON.put("productId", productDetails.getProductId());
                            // Unlike the Amazon handlers, this overwrites an existing entry, so a
                            // repeated request refreshes the title and price.
                            inAppInfos.put( productDetails.getProductId(), productInfoJSON);

                            // Store the ProductDetails so we can use them later to start the purchase flow
                            mGoogleInAppProductDetails.put( productDetails.getProductId(), productDetails);

                            // The notification is inside the per-product try, so a product whose
                            // JSON fails is not announced while the loop goes on with the next
                            // one.
                            CppBindings.storeInAppDatasChanged();
                        }
                        catch (Exception e)
                        {
                            logInAppPurchase("Google product info result error : " + e);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
                break;
            default:
                logInAppPurchase("onProductDetailsResponse: " + responseCode + " " + extraDebugMessage);
        }
    }

    /**
     * Requests details for a single INAPP product; the answer arrives in onProductDetailsResponse.
     * When no client exists yet, nothing is requested beyond the entry log line.
     */
    public void startGoogleProductRequest(
            String sku
    )
    {
        logInAppPurchase("startGoogleProductRequest " + sku );

        ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
        list.add(QueryProductDetailsParams.Product.newBuilder()
                              .setProductId(sku)
                              .setProductType(BillingClient.ProductType.INAPP)
                              .build());

        if( mGoogleBillingClient != null)
        {
            mGoogleBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                this);
        }
    }

    /**
     * QT functions --------------------------------------------------------------------------
      */
    public String getInAppInfo( String productName, String sku, String key){
        // Returns one field of a cached product, or an error string. On a cache miss it starts an
        // asynchronous request through getInAppInfoRequest, which returns null. So the first call
        // for an SKU returns the cannot-find error, and a later call, after the store callback has
        // filled inAppInfos and announced it, returns the value.
        JSONObject inAppObj = inAppInfos.get(sku);
        if( inAppObj == null) {
          inAppObj = getInAppInfoRequest( productName, sku);
          if( inAppObj != null){
            inAppInfos.put(sku, inAppObj);
            logInAppPurchase("storeInAppDatasChanged google play");
            CppBindings.storeInAppDatasChanged();
          };
        }
        if( inAppObj == null) return "ERROR - Cant find inapp with id '"+sku+"'";
        try {
          // getString throws when the key is missing, and the catch turns that into an error
          // string; asking for "productId" on an Amazon entry ends there.
          String value = inAppObj.getString(key);
          return( value != null ? value : "ERROR - Void");
        }
        catch( Exception e){ logInAppPurchase("[getInAppInfo ERROR] : \n\n" + e + "\n\n");
                             return "ERROR - inAppObj.getString( '" + key + "' ) failed"; }
    }
    
    // Starts an asynchronous product info request; always returns null.
    public JSONObject getInAppInfoRequest( String productName, String sku){
        logInAppPurchase("getInAppInfoRequest");
        // Each call asks the store for exactly one SKU.
        if( marketPlace.equals("googlePlay"))
        {
            startGoogleProductRequest( sku);
            logInAppPurchase("Google [getInAppInfo request launched] with sku : '"+ sku + "'");
        }
        else if( marketPlace.equals("amazon"))
        {
            final Set<String> productSkus = new HashSet<>();
            productSkus.add(sku);

            if( amazonInAppVersion.equals("v2"))
            {
                // The answer arrives in onProductDataResponse for v2, or in onItemDataResponse for
                // v1.
                PurchasingService.getProductData(productSkus);
            }
            else
            {
                PurchasingManager.initiateItemDataRequest(productSkus);
            }

            logInAppPurchase("AMAZON [getInAppInfo request launched] with sku : '"+ productSkus + "'");
        }
        return null;
    }

    /**
     * Returns -1 only on the Google Play path: when no ProductDetails is cached or when the
     * billing flow fails to launch, each time after telling the native side the store activity has
     * ended. Otherwise it returns 0 and the outcome arrives later through onPurchasesUpdated or
     * the Amazon purchase callbacks.
     */
    public int buyInApp( String sku) {
        logInAppPurchase("InAppInterface buyInApp : "+ sku + " on " + marketPlace );
        if( marketPlace.equals("googlePlay"))
        {
            final ProductDetails productDetails = mGoogleInAppProductDetails.get(sku);
            // Saved before any check so that a cancellation can be logged with this SKU; every
            // early exit clears it again.
            mGooglePurshasingSku = sku;

            logInAppPurchase("InAppInterface productDetails : " + productDetails);

            if (productDetails == null) {
                // No checkout is shown: tell the C++ side the store activity is over.
                logInAppPurchase("InAppInterface buyInApp : nessun ProductDetails in cache per "
                        + sku + " (startGoogleProductRequest non ancora completata?)");
                mGooglePurshasingSku = "";
                CppBindings.setStoreActivityJustFinished();
                return -1;
            }

            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(productDetails)
                            .build())
                    )
                    .build();

            // Opens checkout on the current activity. An OK code only means the flow started; the
            // result comes to onPurchasesUpdated.
            BillingResult result = mGoogleBillingClient.launchBillingFlow(SingletonQtApplication.getInstance().getCurrentActivity(), billingFlowParams);
            if( result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                logInAppPurchase("InAppInterface buyInApp : NOT OK " + result.getResponseCode());
                mGooglePurshasingSku = "";
                CppBindings.setStoreActivityJustFinished();
                return -1;

            }
            else
            {
                logInAppPurchase("InAppInterface buyInApp : OK " + result.getResponseCode());
            }
        }
        else if( marketPlace.equals("amazon"))
        {
            // The result comes through onPurchaseResponse of the matching API version.
            if( amazonInAppVersion.equals("v2"))
                PurchasingService.purchase(sku);
            else
                PurchasingManager.initiatePurchaseRequest(sku);
        }
        else
        {
             logInAppPurchase("[buyInApp getBuyIntent ERROR] : marketPlace '"+ marketPlace + "' not implemented\n\n");
        }

        return 0;
    }

    /**
     * For Google Play, this queries owned INAPP purchases and, when the query succeeds, clears the
     * saved in-app state through CppBindings before unlocking each returned purchase. For Amazon
     * it requests purchase updates, which unlock through the update callbacks.
     */
    public void restoreInApps(){
        if( marketPlace.equals("googlePlay"))
        {
            logInAppPurchase("InAppInterface restoreInApps");
            // The query is still attempted when setup has not completed; only a log line marks
            // that case.
            if (!mGoogleBillingSetupComplete) {
                logInAppPurchase("Service Disonnected");
            }
            try
            {
                mGoogleBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult, purchases) ->
                    {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            logInAppPurchase("InAppInterface Problem getting purchases: " + billingResult.getDebugMessage());
                        }
                        else
                        {
                            logInAppPurchase("InAppInterface getting purchases OK : " + purchases.size());

                            // Clearing happens only after a successful query, so a failed query
                            // leaves earlier unlocks untouched.
                            CppBindings.clearSavedInApps();

                            processPurchaseList(purchases);

                // HACK: reasseriamo il pro a SmFlows per
                //   riappoggiare la stessa flag sullo store.
                            SmFlowsBridge.reassertProStatusToStore();
                        }
                   }
                );
            }
            catch(Exception e) { logInAppPurchase("[restoreInApps ERROR] : \n\n" + e + "\n\n"); }
        }
        else if( marketPlace.equals("amazon"))
        {
            // getPurchaseUpdates(true) asks for the full purchase history, matching v1's
            // Offset.BEGINNING.
            if( amazonInAppVersion.equals("v2"))
                PurchasingService.getPurchaseUpdates(true);
            else
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }


    }

    /**
     * Google Play only: consumes every owned INAPP purchase, so the store stops reporting them as
     * owned and they can be bought again. Other stores do nothing, and the return value is 0 in
     * every case.
     */
    public int resetInApps(){
      logInAppPurchase("InAppInterface resetInApps");
      if( marketPlace.equals("googlePlay"))
      {
          mGoogleBillingClient.queryPurchasesAsync(
              QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
              (billingResult, purchases) -> {
                  if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                      logInAppPurchase("Problem getting purchases: " + billingResult.getDebugMessage());
                  }
                  else
                  {
                      for (Purchase purchase : purchases)
                      {
                          // One consume call per purchase. Each completion announces a data
                          // change, whether or not the consume succeeded.
                          mGoogleBillingClient.consumeAsync(
                              ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                              (consumebillingResult, purchaseToken) ->
                              {
                                  // [STORE] store dati ottenuti
                                  CppBindings.storeInAppDatasChanged();

                                  for (String product : purchase.getProducts())
                                      logInAppPurchase("Consuming " + product);

                                  if (consumebillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                      logInAppPurchase("Consumption successful. Delivering entitlement. ");
                                  else
                                      logInAppPurchase("Error while consuming: " + consumebillingResult.getDebugMessage());
                              }
                          );
                      }
                      // Logged as soon as all consume requests are sent, before any of their
                      // results arrive.
                      logInAppPurchase("Cconsumption query ok.");
                  }
              }
          );
        }

    return 0;
  }


}
