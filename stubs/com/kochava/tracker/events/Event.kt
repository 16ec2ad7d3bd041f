// Stand-in for the Kochava tracker SDK's events (com.kochava.tracker.events), which no registry
// serves: an event collects its fields, and send() logs it (android.util.Log, tag "Kochava") with
// the tracker's app GUID, limit-ad-tracking flag and identity links. Nothing is sent anywhere.
package com.kochava.tracker.events

import android.util.Log
import com.kochava.tracker.Tracker

enum class EventType { START_TRIAL, SUBSCRIBE }

class Event private constructor(private val type: EventType) {

    private val fields = LinkedHashMap<String, Any>()

    fun setName(name: String) {
        fields["name"] = name
    }

    fun setPrice(price: Double) {
        fields["price"] = price
    }

    fun setCurrency(currency: String) {
        fields["currency"] = currency
    }

    fun setUserId(userId: String) {
        fields["user_id"] = userId
    }

    fun send() {
        val tracker = Tracker.getInstance()
        Log.i(Tracker.TAG, "send event $type $fields (app ${tracker.appGuid}, limitAdTracking=${tracker.appLimitAdTracking}, " +
            "identityLinks=${tracker.identityLinks})")
    }

    companion object {
        @JvmStatic
        fun buildWithEventType(type: EventType): Event = Event(type)
    }
}
