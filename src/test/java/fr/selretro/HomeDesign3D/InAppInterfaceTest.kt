/*
 * Makes the core's store calls on the InAppInterface singleton after launch. Each market's replies
 * are read from the "HD3D store <market>" log tag. Under Robolectric, Google Play and Amazon both
 * answer unavailable. The restore test waits for SM Flows, sets an active subscription and calls
 * onStoreReady so gold is unlocked. It then initializes Google Play, swaps the private
 * mGoogleBillingClient for PlayOwning by reflection and restores.
 */
package fr.selretro.HomeDesign3D

import android.app.Activity
import com.android.billingclient.api.*
import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.models.entitlements.SubscriptionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The core's store calls, as the core makes them on the InAppInterface that HD3DActivity created. */
@RunWith(RobolectricTestRunner::class)
class InAppInterfaceTest {
    /**
     * The gold product id that onStoreReady unlocks and that the unavailable store cannot find.
     */
    private val gold = "freemium_free_to_gold_plus_hd3d_google_play"

    /**
     * True if any line under the market's tag contains the text.
     */
    private fun storeSaid(market: String, text: String) =
        ShadowLog.getLogsForTag("HD3D store $market").any { it.msg.contains(text) }

    @Test
    fun googlePlayAnswersUnavailable() {
        AppRun.launch()
        val store = InAppInterface.getInstance()
        store.initializeInAppBillingService("googlePlay")
        // The billing setup result arrives asynchronously, so it is polled for up to 5 s.
        assertTrue(AppRun.runFor(5_000) { storeSaid("googlePlay", "onBillingSetupFinished NOT OK") })
        store.checkStoreAvailable()
        assertTrue(storeSaid("googlePlay", "checkStoreAvailable false"))
        assertEquals("ERROR - Cant find inapp with id '$gold'", store.getInAppInfo("Gold", gold, "price"))
        // With setup failed, the info lookup returns an error string and buyInApp returns -1.
        assertEquals(-1, store.buyInApp(gold))
    }

    @Test
    fun amazonAnswersUnavailable() {
        AppRun.launch()
        val store = InAppInterface.getInstance()
        store.initializeInAppBillingService("amazon")
        store.checkStoreAvailable()
        // Amazon's user-data answer is polled for up to 20 s.
        assertTrue(AppRun.runFor(20_000) { storeSaid("amazon", "onUserDataResponse() FAILED") })
    }

    /** Restore clears the core's in-apps, unlocks the owned ones, and puts SM Flows pro back. */
    @Test
    fun restoreUnlocksOwnedInAppsAndReassertsPro() {
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        // An active subscription with an empty entitlement set is what onStoreReady turns into the
        // gold unlock checked next.
        Dornetia.instance.setSubscriptionStatus(SubscriptionStatus.Active(emptySet()))
        SmFlowsBridge.onStoreReady()
        assertTrue(CppBindings.isFeatureUnlocked(gold))
        val store = InAppInterface.getInstance()
        store.initializeInAppBillingService("googlePlay")
        // The field is set after initializeInAppBillingService, so restoreInApps runs against
        // PlayOwning.
        InAppInterface::class.java.getDeclaredField("mGoogleBillingClient").apply { isAccessible = true }
            .set(store, PlayOwning(Purchase("""{"productIds":["hd3d_furniture_pack"],"purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "")))
        store.restoreInApps()
        assertTrue(CppBindings.isFeatureUnlocked("hd3d_furniture_pack"))
        // Gold was unlocked before the restore, so it must still hold after the restore clears the
        // core's in-apps.
        assertTrue(CppBindings.isFeatureUnlocked(gold))
    }

    /** Google Play on a device whose user owns these purchases. */
    private class PlayOwning(private vararg val owned: Purchase) : BillingClient() {
        /**
         * A single OK result shared by both answering calls.
         */
        private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        /**
         * Answers on the caller's thread before returning, so restoreInApps gets the owned
         * purchases at once.
         */
        override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(ok, owned.toList())
        /**
         * Reports setup finished OK at once, without any connection.
         */
        override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(ok)
        override fun getConnectionState() = TODO()
        override fun isFeatureSupported(f: String) = TODO()
        override fun launchBillingFlow(a: Activity, p: BillingFlowParams) = TODO()
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = TODO()
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = TODO()
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = TODO()
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = TODO()
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = TODO()
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
        override fun endConnection() = TODO()
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
        override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) = TODO()
        override fun isReady() = TODO()
    }
}
