/*
 * Reads the Kochava tracker's calls back from its log tag and checks them after a launch. It looks
 * for the start with the document's GUID and the limit-ad-tracking calls that follow the consent.
 * It also checks the SUBSCRIBE event sent when a Dornetia transaction completes.
 */
package com.quanorex.SMFlowsAndroid.analytics

import com.dornetia.sdk.Dornetia
import com.dornetia.sdk.analytics.dornetia.DornetiaEvent
import com.dornetia.sdk.analytics.dornetia.DornetiaEventInfo
import com.dornetia.sdk.paywall.presentation.PaywallCloseReason
import com.dornetia.sdk.paywall.presentation.PaywallInfo
import com.dornetia.sdk.store.abstractions.product.StoreProductType
import fr.selretro.HomeDesign3D.AppRun
import fr.selretro.HomeDesign3D.SmFlowsBridge
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Kochava: started with the document's GUID, told the consent's changes, told of purchases. */
@RunWith(RobolectricTestRunner::class)
class KochavaTest {
    private fun tracker() = ShadowLog.getLogsForTag("Kochava").map { it.msg }
    private fun limits() = tracker().filter { it.startsWith("setAppLimitAdTracking") }

    @Test
    fun startsWithTheDocumentsGuidTakesConsentChangesAndTracksPurchases() {
        AppRun.launch()
        // Waits for the flows and for both limit calls; the second one comes with the consent.
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() && limits().size == 2 })
        assertTrue(SmFlowsBridge.kochavaConfigured())
        assertTrue(tracker().any { it.startsWith("startWithAppGuid(kohome-design-3d-android)") })
        // Limited until the consent that the ads manager collected at start (granted here) arrives.
        assertEquals(listOf("setAppLimitAdTracking(true)", "setAppLimitAdTracking(false)"), limits())

        SmFlowsBridge.updateKochavaConsent(true)
        // Granting consent again adds no call, so the count stays at 2.
        assertEquals(2, limits().size)
        SmFlowsBridge.updateKochavaConsent(false)
        // Withdrawing consent limits tracking again.
        assertEquals("setAppLimitAdTracking(true)", limits().last())

        val product = object : StoreProductType {
            override val fullIdentifier = "pro_subs:yearly"
            override val productIdentifier = "pro_subs"
            override val price = BigDecimal("29.99")
            override val currencyCode = "EUR"
            override val hasFreeTrial = false
        }
        val paywall = PaywallInfo("after_splash", "after_splash", "after_splash", null, PaywallCloseReason.None)
        // The completed transaction is handed straight to Dornetia's delegate, with the fake
        // product and the after_splash paywall.
        Dornetia.instance.delegate!!.handleDornetiaEvent(DornetiaEventInfo(DornetiaEvent.TransactionComplete(product, paywall, null)))
        // The event takes its name from productIdentifier, not fullIdentifier, and keeps the price
        // and currency as given. The last log line serves as the failure message.
        assertTrue(tracker().last(), tracker().last().startsWith("send event SUBSCRIBE {name=pro_subs, price=29.99, currency=EUR"))
    }
}
