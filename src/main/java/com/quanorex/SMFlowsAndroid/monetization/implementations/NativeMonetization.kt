/*
 * Connects to Google Play Billing, loads the configured subscription offers for a native paywall,
 * and tracks whether the user is pro. State moves through the live proStatus value, a stored
 * offline flag and the list of owned product ids. init must run first: it creates the billing
 * client, then loads offers and queries existing purchases once the connection is ready. Purchase
 * results come back through onPurchasesUpdated, which acknowledges purchases, updates pro status
 * and reports paywall events. Those events go through handleEvent into analytics.
 */
package com.quanorex.SMFlowsAndroid.monetization.implementations

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.quanorex.SMFlowsAndroid.R
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.analytics.KochavaUtility
import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.ProReason
import com.quanorex.SMFlowsAndroid.monetization.RemoteConfigUtility
import com.quanorex.SMFlowsAndroid.monetization.RemoteTest
import com.quanorex.SMFlowsAndroid.monetization.dialog.NativePaywallDialog
import com.quanorex.SMFlowsAndroid.monetization.dialog.OfferPeriod
import com.quanorex.SMFlowsAndroid.monetization.interfaces.MonetizationInterface
import com.quanorex.SMFlowsAndroid.monetization.interfaces.SubStatus
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.SMFlowsAndroid.monetization.model.MonetizationInitData
import com.quanorex.SMFlowsAndroid.monetization.model.NativePaywallEventInfo
import com.quanorex.SMFlowsAndroid.monetization.model.PaywallEventType
import com.quanorex.SMFlowsAndroid.monetization.model.PaywallProduct
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction
import com.quanorex.SMFlowsAndroid.monetization.model.ProStatus
import com.quanorex.SMFlowsAndroid.monetization.utility.GlobalUiManager
import com.quanorex.SMFlowsAndroid.monetization.utility.hasError
import com.quanorex.SMFlowsAndroid.monetization.utility.isFreeTrial
import com.quanorex.SMFlowsAndroid.monetization.utility.offerPeriod
import com.dornetia.sdk.paywall.presentation.CustomCallback
import com.dornetia.sdk.paywall.presentation.CustomCallbackResult

/**
 * A single shared instance acts as the billing client's listener for purchase updates and
 * acknowledgements, and also implements the app's monetization interface.
 */
class NativeMonetization : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, PurchaseHistoryResponseListener,
    MonetizationInterface {

    /**
     * Assigned in init; any billing call before init throws, and subscriptionStatus checks
     * isInitialized before using it.
     */
    private lateinit var billingClient: BillingClient
    val tag = "NativeMonetization"
    /**
     * Holds every subscription offer of every loaded product; loadSubs clears and refills it on
     * each product query result.
     */
    private var subsDetails = arrayListOf<ProductDetails.SubscriptionOfferDetails>()
    /**
     * Products that have subscription offers; showPurchaseFinalDetails looks up the product that
     * owns a chosen offer token here.
     */
    private var products = arrayListOf<ProductDetails>()
    /**
     * Offers that are not free trials, each paired with the trial offer of the same base plan if
     * there is one; these feed the paywall.
     */
    private var paywallProducts = arrayListOf<PaywallProduct>()
    /**
     * Opened in init; saveOfflineStatus does nothing while this is null.
     */
    var configSharedPrefs: SharedPreferences? = null
    /**
     * Stays null until afterInitCompleted reads the stored flag; subscriptionStatus counts only
     * true as active.
     */
    var offlineSubscriptionPro : Boolean? = null


    private var onSubscriptionUpdate: ((UserProStatus) -> Unit)? = null
    private var onOwnershipDetectedCallback: ((List<String>) -> Unit)? = null
    private var onRestoreDetectedCallback: (() -> Unit)? = null
    /**
     * Set by showPurchaseFinalDetails and read then cleared at the start of onPurchasesUpdated, so
     * paywall transaction events fire only for purchases started from the native paywall.
     */
    private var nativePurchaseInFlight = false
    /**
     * The offer last chosen in showPurchaseFinalDetails; it is attached to the transaction events
     * that follow.
     */
    private var purchasedSubscription: ProductDetails.SubscriptionOfferDetails? = null

    // Existing purchases are only queried once
    private var queryInAppProducts = true
    /**
     * Updated with postValue, so billing callbacks can change it from any thread.
     */
    val proStatus = MutableLiveData(ProStatus())

    /**
     * Becomes true once the existing-purchases query finishes, letting subscriptionStatus answer
     * INACTIVE instead of UNKNOWN.
     */
    private var purchasesQueried = false

    // What to do after the purchase is completed
    var onPurchaseCallBack: () -> Unit = {}

    /**
     * Stored by launchPurchaseFlow when shouldCallOnDismiss is true; callbackOnPaywallDismiss
     * calls it once and then resets it.
     */
    var onPaywallClosedOrPurchaseCallback: (isPro: Boolean) -> Unit = {}

    // If it's true, we force pro
    var forcedByApp = false
    /**
     * Filled by initAllPlacements with the placements that match a remote entry;
     * checkFeatureBlockedOffline searches it.
     */
    private var offlinePlacements: MutableList<PlacementCheckAction> = mutableListOf()

    /**
     * Set just before the paywall opens; every later paywall event reuses this name and the
     * trigger until they are set again.
     */
    private var paywallName: String = ""
    private var paywallTrigger: String = ""

    /**
     * Owned product ids, reported in ProReason.Store; queryPurchases replaces the list and
     * checkSubPurchased adds to it.
     */
    var allActiveProductIds: MutableList<String> = mutableListOf()

    companion object {
        // Created eagerly, so every caller shares the same billing client, callbacks and status.
        @JvmField val instance : NativeMonetization = NativeMonetization()
        fun getInstance() = instance
    }

    fun usingPaywallName(name: String) {
        paywallName = name
    }
    fun usingPaywallTrigger(trigger: String) {
        paywallTrigger = trigger
    }



    /**
     * The in-flight flag is copied and cleared first, so a later update that does not come from
     * the native paywall is not reported as a paywall transaction.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val localNativePurchase = nativePurchaseInFlight
        nativePurchaseInFlight = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase == null) {
                    continue
                }
                // Acknowledge purchases that are completed but not yet acknowledged
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    Log.d(tag, "Purchase acknowledged ${purchase.originalJson}")
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                    // The acknowledgement result arrives asynchronously in
                    // onAcknowledgePurchaseResponse; pending purchases skip this branch but still
                    // reach checkSubPurchased below.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)

                    Log.d(tag, "Purchase done. Dismissing paywall...")

                    // A completed-transaction event also triggers purchase tracking in
                    // handleEvent.
                    if (localNativePurchase){
                        handlePaywallEvent(NativePaywallEventInfo(
                            PaywallEventType.TRANSACTION_COMPlETED,
                            paywallName,
                            paywallTrigger,
                            purchasedSubscription,
                            "",
                            purchase,
                        ))
                    }

                    // Runs for each newly purchased, unacknowledged purchase, whether or not the
                    // native paywall started it.
                    onPurchaseCallBack()
                }

                // Runs for every non-null purchase in the list, whatever its state or
                // acknowledgement.
                checkSubPurchased(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d(tag, "User cancelled purchase flow.")
            // An abandonment is reported only when the native paywall started the purchase.
            if (localNativePurchase) {
                handlePaywallEvent(NativePaywallEventInfo(
                    PaywallEventType.TRANSACTION_ABANDONED,
                    paywallName,
                    paywallTrigger,
                    purchasedSubscription,
                    "",
                    null,
                ))
            }

        } else if (billingResult.hasError()) {
            Log.d(tag, "Error purchase flow.")
            // The failure event carries the billing debug message as its error text.
            if (localNativePurchase) {
                handlePaywallEvent(NativePaywallEventInfo(
                    PaywallEventType.TRANSACTION_FAIL,
                    paywallName,
                    paywallTrigger,
                    purchasedSubscription,
                    "ERROR: ${billingResult.debugMessage}",
                    null,
                ))
            }
        } else {
            // Handle any other error codes.
            Log.d(tag, "onPurchaseUpdated error: ${billingResult.responseCode}")
        }
    }


    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // Only prints the result; a failed acknowledgement is not retried here.
        print(billingResult.toString())
    }

    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchaseHistoryRecords: List<PurchaseHistoryRecord>?
    ) {
        // Only logs the records; pro status does not change.
        Log.d(tag, "purchase history $purchaseHistoryRecords")
    }

    // to be launched when something with the purchase flow is finished
    fun initOnPurchaseCallback(callback: () -> Unit) {
        onPurchaseCallBack = callback
    }

    /**
     * Requests product details for each configured native id as a subscription. The result
     * callback rebuilds all three lists. For example, a product whose base plan has a trial offer
     * and a regular offer yields one paywall product: the regular offer paired with that trial.
     */
    private fun loadSubs() {
        // Query for available products for sale
        val productIds = SmFlowManager.getInstance().nativeProductIds
        // prepare the query function
       val paramsBuilder =  QueryProductDetailsParams.newBuilder().setProductList(productIds.map {
           QueryProductDetailsParams.Product.newBuilder()
               .setProductId(it)
               .setProductType(BillingClient.ProductType.SUBS)
               .build()
       } )
        // query all the subscription details and save the available offers
        billingClient.queryProductDetailsAsync(
            paramsBuilder.build()
        ) { _, productDetailsResult ->
            subsDetails.clear()
            products.clear()
            paywallProducts.clear()
            for (productDetails in productDetailsResult.productDetailsList) {
                // Products without subscription offers are skipped entirely and never reach
                // products.
                val currentOffers = productDetails.subscriptionOfferDetails ?: continue
                subsDetails.addAll(currentOffers)
                products.add(productDetails)
                currentOffers.filterNot { it.isFreeTrial() }.forEach {
                    val offerPeriod = it.offerPeriod
                    // The trial partner is the first trial offer with the same basePlanId, or null
                    // when the base plan has none.
                    paywallProducts.add(PaywallProduct(it, currentOffers.firstOrNull { offer -> offer.basePlanId == it.basePlanId && offer.isFreeTrial() }, offerPeriod))
                }
            }

            // Applied after all products are processed, so paywall lookups by period only see
            // entries that have a period.
            paywallProducts.removeIf { it.hasNoOfferPeriod() }
            Log.d(tag, "Subdetails ${subsDetails.size} -> ${subsDetails.map { it.basePlanId }}")
        }
    }

    /**
     * Query Google Play for existing purchases (subscriptions and listed non-consumables).
     */
    private fun queryPurchases() {
        // Returns before clearing queryInAppProducts, so a later call can still run the query once
        // the client is ready.
        if (!billingClient.isReady) {
            Log.d(tag, "queryPurchases: BillingClient is not ready")
            return
        }
        if (!queryInAppProducts) {
            Log.d(tag, "Not querying inapp products, already done.")
            return
        }
        // Cleared before the async query starts, so a second call made while it runs does not
        // start another.
        queryInAppProducts = false
        // SUBS
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        ) { _, subsPurchases ->
            val subs = subsPurchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

            // Nested so that subscription and one-time results are combined in a single decision.
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
            ) { _, nonConsumablesPurchases ->
                val nonConsumables =
                    RemoteConfigUtility.getInstance().config.purchaseIdentifiers
                // A one-time purchase counts only if it is purchased and one of its products is
                // listed in the remote purchaseIdentifiers.
                val inApp = nonConsumablesPurchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .filter { purchase ->
                        purchase.products.any { product -> nonConsumables.contains(product) }
                    }
                val allPurchases = subs + inApp
                // Set before the outcome is decided, so both the empty and the non-empty path
                // count as queried.
                purchasesQueried = true
                if (allPurchases.isEmpty()) {
                    Log.d(tag, "No existing premium purchases found (subs or listed non-consumables).")
                    // Pro forced by the app is kept
                    if (!forcedByApp) {
                        updateProStatus(currentProState().copy(subActive = false), ProReason.None())
                        saveOfflineStatus(false)
                    }
                    return@queryPurchasesAsync
                }

                // Collect all product ids from active premium purchases (subs + listed non-consumables)
                val allProductsIds = allPurchases
                    .flatMap { it.products }
                    .toMutableList()
                // Replaces the list, so ids added earlier by checkSubPurchased are dropped.
                allActiveProductIds = allProductsIds
                Log.d(tag, "Existing premium purchases: $allProductsIds")
                // Acknowledge any unacknowledged purchases
                allPurchases.filter { it.isAcknowledged.not() }.forEach { purchase ->
                    acknowledgeIfNeeded(purchase)
                }

                // Any owned subscription or listed one-time product makes the user pro; the
                // ownership callback gets the same id list.
                updateProStatus(currentProState().copy(subActive = true), ProReason.Store(allActiveProductIds))
                saveOfflineStatus(true)
                onOwnershipDetectedCallback?.invoke(allActiveProductIds)

            }
        }
    }


    // Utility to ensure a purchase is acknowledged once
    private fun acknowledgeIfNeeded(purchase: Purchase) {
        // Callers have already filtered for unacknowledged purchases; this check keeps the helper
        // correct when it is used on its own.
        if (!purchase.isAcknowledged) {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken).build(), this@NativeMonetization
            )
        }
    }

    /**
     * purchase.products must not be empty, because first() throws on an empty list.
     */
    private fun checkSubPurchased(purchase: Purchase) {
        // Only the first product is checked against the native product ids
        val firstProd = purchase.products.first()
        Log.d(tag, purchase.toString())
        // Adds each id that is not already present, so repeated updates for the same purchase do
        // not create duplicates.
        purchase.products.forEach {
            if (!allActiveProductIds.any { active -> active == it }) {
                allActiveProductIds.add(it)
            }
        }
        // Either condition alone makes the user pro; when both hold, the status update and the
        // save run twice.
        if (SmFlowManager.getInstance().nativeProductIds.contains(firstProd)) {
            updateProStatus(currentProState().copy(subActive = true), ProReason.Store(allActiveProductIds))
            saveOfflineStatus(true)
        }
        if (purchase.isAutoRenewing) {
            updateProStatus(currentProState().copy(subActive = true), ProReason.Store(allActiveProductIds))
            saveOfflineStatus(true)
        }
    }

    private fun saveOfflineStatus(isPro: Boolean) {
        val prefs = configSharedPrefs ?: return
        val editor = prefs.edit()
        editor.putBoolean("offline_sub_value", isPro)
        // commit writes synchronously, so the flag is on disk before this returns.
        editor.commit()
    }

    private fun initOfflineStatus() {
        // Reads false when the key was never written, and stays null when prefs were not opened.
        offlineSubscriptionPro = configSharedPrefs?.getBoolean("offline_sub_value", false)
    }

    /**
     * Falls back to a default status while the live value is null.
     */
    fun currentProState(): ProStatus = proStatus.value ?: ProStatus()

    fun forceFreeForTesting() {
        // Clears the in-memory flag, the stored flag and the live status, so subscriptionStatus
        // stops reporting ACTIVE once the posted value is applied, unless pro is set again.
        offlineSubscriptionPro = false
        saveOfflineStatus(false)
        updateProStatus(currentProState().copy(subActive = false), ProReason.None())
    }

    /**
     * Stores the callbacks, opens prefs, builds the client with this object as listener, and
     * starts connecting. loadSubs and queryPurchases are asynchronous, so onDone(true) is called
     * before their results arrive.
     */
    override fun init(data: MonetizationInitData) {
        onSubscriptionUpdate = data.onSubscriptionUpdate
        onOwnershipDetectedCallback = data.onOwnershipDetected
        onRestoreDetectedCallback = data.onRestoreDetected

        configSharedPrefs = data.application.getSharedPreferences(
            "config_shared", Context.MODE_PRIVATE)

        // Pending purchases are enabled for prepaid plans and one-time products, so PENDING
        // purchases can reach onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(data.application)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enablePrepaidPlans().enableOneTimeProducts().build())
            .setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d(tag, "Billing client successfully set up")
                    loadSubs()
                    queryPurchases()
                    data.onDone(true)
                } else {
                    Log.d(tag, "Billing client ERROR while set up ${billingResult.responseCode}")
                    data.onDone(false)
                }
            }

            override fun onBillingServiceDisconnected() {
                // No reconnect is attempted here; queryPurchases checks isReady before using the
                // client.
                Log.d(tag, "Billing service disconnected")
            }
        })
    }

    /**
     * Keeps only placements whose value matches a remote placement name, so unmatched ones are
     * later treated as blocked. Dynamic placements get the remote count under their parameter key,
     * or under "count" when there is no key. Calling this again appends duplicates, and lookups
     * use the earliest match.
     */
    override fun initAllPlacements(placements: List<PlacementCheckAction>) {
        val remotePlacements = RemoteConfigUtility.getInstance().config.remotePlacements

        placements.forEach {
           val remotePlacement = remotePlacements.firstOrNull { it2 -> it2.name == it.value }
            if (remotePlacement != null) {
                if (remotePlacement.dynamicPlacement()) {
                    it.setupDynamicParameterCount(
                        mapOf(
                            (it.dynamicParameter?.key ?: "count") to remotePlacement.count
                        )
                    )
                }
                it.setStatusNative(remotePlacement.enabled)
                offlinePlacements.add(it)
            }
        }
    }

    /**
     * Forced pro is saved before the stored flag is read, so the offline flag then reads true.
     */
    override suspend fun afterInitCompleted(): String {
        if (forcedByApp) {
            updateProStatus(currentProState().copy(subActive = true), ProReason.OfflineCheck())
            saveOfflineStatus(true)
        }

        initOfflineStatus()
        return ""
    }

    override fun initWasSuccess(): Boolean {
        // Stays false until the product query callback has loaded at least one offer.
        return billingClient.isReady && subsDetails.isNotEmpty()
    }

    /**
     * Ignores events without a native part. Otherwise it sends the analytics event the wrapper
     * builds, tracks revenue for completed transactions, and then either handles a restore or
     * sends a second event named after the event type.
     */
    override fun handleEvent(event: MonetizationEventWrapper) {
        if (!event.hasNativeMonetizationEvent()) {
            return
        }

        Log.d(tag, "Should handle nativeMonetization event -> ${event.nativeMonetizationEvent}")
        // The non-null assertion relies on the hasNativeMonetizationEvent check above.
        val nativeEvent = event.nativeMonetizationEvent!!

        event.buildAnalyticsEvent()?.let { (eventName, params, refresh) ->
            AnalyticsUtils.getInstance().sendEventParams(
                AnalyticsEvent.Builder()
                    .name(eventName)
                    .targetBundle(params)
                    .shouldRefreshParams(refresh)
                    .build(),
            )
        }

        if (nativeEvent.paywallEventType == PaywallEventType.TRANSACTION_COMPlETED) {
            val pricingPhaseList = nativeEvent.product?.pricingPhases?.pricingPhaseList
            // Uses the first paid phase, or else the last phase. For example, phases of 0 and
            // 4,990,000 micros report 4.99; the final argument is true when any phase is free.
            val pricingPhase = pricingPhaseList?.firstOrNull { it.priceAmountMicros > 0L }
                ?: pricingPhaseList?.lastOrNull()
            KochavaUtility.getInstance().trackPurchase(
                nativeEvent.productId,
                pricingPhase?.let { it.priceAmountMicros / 1_000_000.0 },
                pricingPhase?.priceCurrencyCode,
                nativeEvent.productId,
                pricingPhaseList?.any { p -> p.priceAmountMicros == 0L } ?: false,
            )
        }

        // A restore only goes through when the force restore test says yes
        when (nativeEvent.paywallEventType) {
            PaywallEventType.RESTORE -> {
                val forceRestore =
                    RemoteConfigUtility.getInstance().readRemoteTestValue(RemoteTest.forceRestore())?.value
                // Only the exact value "yes" restores; a null or any other value shows the
                // no-purchase message.
                if (forceRestore == "yes") {
                    onRestoreDetectedCallback?.invoke()
                    onPurchaseCallBack()
                } else {
                    GlobalUiManager.showMessage(R.string.no_purchase_to_restore)
                }
            }
            else -> {
                // Every non-restore type, including completed transactions, is also sent under its
                // enum name.
                val eventName = nativeEvent.paywallEventType.name
                AnalyticsUtils.getInstance().sendEventParams(
                    AnalyticsEvent.Builder().name(eventName).shouldRefreshParams(true).build()
                )
            }
        }

    }

    /**
     * The checks run in order: ACTIVE when the live status or the stored flag is set; INACTIVE
     * only after the client is initialized, ready and has finished the purchase query; otherwise
     * UNKNOWN. For example, before init with a stored true, the answer is ACTIVE.
     */
    override fun subscriptionStatus(): SubStatus {
        if (currentProState().subActive || offlineSubscriptionPro == true) {
            return SubStatus.ACTIVE
        } else if (::billingClient.isInitialized && billingClient.isReady && purchasesQueried) {
            return SubStatus.INACTIVE
        }

        return SubStatus.UNKNOWN
    }

    /**
     * ACTIVE also sets forcedByApp, which keeps pro through queryPurchases and afterInitCompleted.
     * UNKNOWN and INACTIVE clear subActive but leave forcedByApp unchanged, and nothing here is
     * written to prefs.
     */
    override fun updateSubscriptionStatus(value: SubStatus, reason: ProReason) {
        val current = currentProState()
        val next = when (value) {
            SubStatus.UNKNOWN -> current.copy(subActive = false)
            SubStatus.ACTIVE -> {
                forcedByApp = true
                current.copy(subActive = true)
            }
            SubStatus.INACTIVE -> current.copy(subActive = false)
        }
        updateProStatus(next, reason)
    }

    private fun updateProStatus(status: ProStatus, reason: ProReason) {
        // postValue applies the value later on the main thread, so an immediate currentProState
        // call can still return the old value.
        proStatus.postValue(status)
        onSubscriptionUpdate?.invoke(UserProStatus.fromProStatus(reason))
    }

    /**
     * Custom callbacks are not used here; their presence is only reported as an analytics event.
     * The paywall opens only when the user is not active and the action is blocked; every other
     * case calls onDone(false), even for an active user. A null fragment manager returns without
     * calling onDone.
     */
    override fun launchPurchaseFlow(
        supportFragmentManager: FragmentManager?,
        dornetiaAction: PlacementCheckAction?,
        onDone: (isPro: Boolean) -> Unit,
        shouldCallOnDismiss: Boolean,
        customCallback: (suspend (CustomCallback) -> CustomCallbackResult)?,
    ) {
        if (customCallback != null) {
            AnalyticsUtils.getInstance().sendEventParams(
                AnalyticsEvent.Builder()
                    .name("ce_paywall_custom_callback_dropped_native")
                    .build(),
            )
        }
        // Without a fragment manager there is nothing to show the paywall on
        if (supportFragmentManager == null) {
            return
        }

        // if it still needs confirmation, then show the paywall
        if (subscriptionStatus() != SubStatus.ACTIVE && dornetiaAction != null) {
             if (checkFeatureBlockedOffline(dornetiaAction)) {
                // If the sdk will need to call dismiss callback, we save it to call it later
                if (shouldCallOnDismiss) {
                    // Without shouldCallOnDismiss the callback is not kept, so onDone is not
                    // called for a paywall that was shown.
                    onPaywallClosedOrPurchaseCallback = onDone
                }

                Log.d(tag, "Will show paywall for -> ${dornetiaAction.valueName}")

                // This fixed name is used for every native paywall event until it is set again.
                usingPaywallName("native_week499_year4999")
                usingPaywallTrigger(dornetiaAction.value)
                handlePaywallEvent(NativePaywallEventInfo(PaywallEventType.PAYWALL_OPEN,
                    paywallName,
                    paywallTrigger))
                NativePaywallDialog.showDialog(supportFragmentManager)
            } else {
                onDone(false)
                return
            }
        } else {
            // already paid or nothing to check
            onDone(false)
            return
        }
    }

    fun handlePaywallEvent(event: NativePaywallEventInfo) {
        handleEvent(MonetizationEventWrapper.fromNativePaywallEventInfo(event))
    }

    /**
     * Needs products loaded by loadSubs: first throws when no product owns the offer token. The
     * in-flight flag is set before launching, so onPurchasesUpdated reports the result as a
     * paywall transaction. TRANSACTION_START is sent before the billing flow launches, and the
     * launch result is only logged.
     */
    fun showPurchaseFinalDetails(
        activity: Activity,
        subDetails: ProductDetails.SubscriptionOfferDetails?,
    ) {
        if (subDetails == null) {
            Log.d(tag, "Not showing purchase details, because offer is null...")
            return
        }
        purchasedSubscription = subDetails
        nativePurchaseInFlight = true
        val product = products.first { product ->
            product
                .subscriptionOfferDetails!!
                .any { it.offerToken == subDetails.offerToken }
        }
        Log.d(tag, "launchPurchaseFlow for -> $product")
        Log.d(tag, "launchPurchaseFlow for -> ${subDetails.offerToken}")
        val billingParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .setOfferToken(subDetails.offerToken)
                        .build(),
                ),
            )
            .build()

        handlePaywallEvent(NativePaywallEventInfo(
            PaywallEventType.TRANSACTION_START,
            paywallName,
            paywallTrigger,
            purchasedSubscription,
            "",
            null,
        ))

        val result = billingClient.launchBillingFlow(activity, billingParams)
        Log.d(tag, "launchPurchaseFlow result $result")
    }

    override suspend fun checkFeatureBlockedLive(dornetiaAction: PlacementCheckAction): Boolean {
        // uses the offline check
        return checkFeatureBlockedOffline(dornetiaAction)
    }

    /**
     * An action with no matching placement is blocked, and an unblocked placement allows it. For a
     * dynamic check, the feature is blocked when the stored number is less than or equal to the
     * passed value. For example, a stored 3 blocks a value of 3 but not a value of 2.
     */
    override fun checkFeatureBlockedOffline(dornetiaAction: PlacementCheckAction): Boolean {
        Log.d(tag, "Checking offline feature $dornetiaAction")
        val offlineValue = offlinePlacements.firstOrNull { it.value == dornetiaAction.value }
        if (offlineValue != null) {
            Log.d(tag, "Found offline feature -> $offlineValue")
            if (!offlineValue.isBlocked) {
                return false
            }

            val dynamicParameter = dornetiaAction.dynamicParameter
            if (dornetiaAction.shouldCheckDynamicParam() && dynamicParameter != null) {
                Log.d(tag, "Found check feature -> ${offlineValue.getDynamicParameterToCheck(dynamicParameter.key)}")
                // the number is the one, that is passed
                return offlineValue.getDynamicParameterToCheck(dynamicParameter.key) <=
                        dynamicParameter.value
            }

            return offlineValue.isBlocked

        } else {
            // if no placement is set for checking, then block the feature
            return true
        }
    }

    override fun callbackOnPaywallDismiss() {
        // Passes the current status, then resets the callback to a no-op, so a second dismissal
        // does not call it again.
        onPaywallClosedOrPurchaseCallback(subscriptionStatus() == SubStatus.ACTIVE)
        onPaywallClosedOrPurchaseCallback = {}
    }

    fun getPaywallOfferForPeriod(period: OfferPeriod): PaywallProduct? {
        // Returns the first product with that period, or null when there is none, including before
        // offers have loaded.
        return paywallProducts.firstOrNull { it.offerPeriod == period }
    }

    fun freeTrialAvailable(): Boolean {
        // True only when every paywall product has a trial; an empty list also gives true.
        return paywallProducts.all { it.hasFreeTrial() }
    }

    fun paywallClosed() {
        // Reuses the name and trigger set when the paywall opened.
        handlePaywallEvent(NativePaywallEventInfo(
            PaywallEventType.PAYWALL_CLOSE,
            paywallName,
            paywallTrigger
        ))
    }
}
