/*
 * Starts the Kochava tracker once per instance and forwards consent changes and subscription
 * purchases to it, mirroring each successful step as a Firebase event through AnalyticsUtils.
 * updateConsent and trackPurchase do nothing until init has succeeded. Every tracker call is
 * wrapped so that failures are only logged.
 */
package com.quanorex.SMFlowsAndroid.analytics

import android.content.Context
import com.kochava.tracker.Tracker
import com.kochava.tracker.events.Event
import com.kochava.tracker.events.EventType
import com.quanorex.SMFlowsAndroid.logging.LogUtility

class KochavaUtility {

    companion object {
        @JvmField var instance: KochavaUtility = KochavaUtility()
        fun getInstance() = instance
        private const val IDENTITY_LINK_KEY = "keychainID"
    }

    /**
     * Set only after a successful start, so a failed init leaves later init calls free to retry.
     */
    private var didInit = false

    fun init(context: Context, guid: String) {
        // An empty guid or an earlier successful start makes this a no-op.
        if (guid.isEmpty()) return
        if (didInit) return

        try {
            val tracker = Tracker.getInstance()

            // Start in limited-tracking mode until consent is updated
            tracker.setAppLimitAdTracking(true)
            tracker.startWithAppGuid(context.applicationContext, guid)

            // Register the analytics user id as identity link
            val userId = AnalyticsUtils.instance.currentUserId()
            if (userId.isNotEmpty()) {
                tracker.registerIdentityLink(IDENTITY_LINK_KEY, userId)
            }

            didInit = true
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder()
                    .name(AnalyticEventNames.ce_kochava_init_success.name)
                    .build()
            )
            LogUtility.log(this, "Kochava started (limited tracking) guid=$guid")
        } catch (t: Throwable) {
            LogUtility.error(this, "Kochava init failed: ${t.message}")
        }
    }

    fun updateConsent(granted: Boolean) {
        if (!didInit) return

        try {
            val tracker = Tracker.getInstance()
            // Granting consent clears the limit; refusing sets it again.
            tracker.setAppLimitAdTracking(!granted)

            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder()
                    .name(AnalyticEventNames.ce_kochava_consent_update.name)
                    .params(mutableMapOf("cp_granted" to if (granted) "true" else "false"))
                    .build()
            )
            LogUtility.log(this, "Kochava consent updated: granted=$granted")
        } catch (t: Throwable) {
            LogUtility.error(this, "Kochava consent update failed: ${t.message}")
        }
    }

    fun trackPurchase(productId: String, price: Double?, currency: String?, name: String?, isTrial: Boolean) {
        if (!didInit) return

        try {
            // Trials map to START_TRIAL and all other purchases to SUBSCRIBE.
            var type : EventType? = null
            if (isTrial) {
                type = EventType.START_TRIAL
            } else {
                type = EventType.SUBSCRIBE
            }
            val evt = Event.buildWithEventType(type)
            // A null name falls back to the product id. For example, isTrial true with name null
            // and productId p1 sends START_TRIAL named p1.
            evt.setName(name ?: productId)

            // Price and currency are set only when given.
            if (price != null) {
                evt.setPrice(price)
            }
            if (currency != null) {
                evt.setCurrency(currency)
            }

            // Identity link is already registered in init; ensure userId is set
            val userId = AnalyticsUtils.instance.currentUserId()
            if (userId.isNotEmpty()) {
                evt.setUserId(userId)
            }

            evt.send()

            // The Firebase mirror is logged only after send returns without throwing.
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder()
                    .name(AnalyticEventNames.ce_kochava_purchase_event.name)
                    .params(mutableMapOf("cp_type" to (if (isTrial) "start_trial" else "subscribe"), "cp_product_id" to productId))
                    .build()
            )
        } catch (t: Throwable) {
            LogUtility.error(this, "Kochava purchase event failed: ${t.message}")
        }
    }
}
