// Stand-in for the Kochava tracker SDK (com.kochava.tracker), which no registry serves: a plain
// attribution tracker that keeps the app GUID, the limit-ad-tracking flag and the identity links, and
// logs each call (android.util.Log, tag "Kochava"). Nothing is sent anywhere.
package com.kochava.tracker

import android.content.Context
import android.util.Log

class Tracker private constructor() {

    internal var appGuid: String? = null
    internal var appLimitAdTracking: Boolean = false
    internal val identityLinks = LinkedHashMap<String, String>()

    fun setAppLimitAdTracking(limit: Boolean) {
        appLimitAdTracking = limit
        Log.i(TAG, "setAppLimitAdTracking($limit)")
    }

    fun startWithAppGuid(context: Context, guid: String) {
        appGuid = guid
        Log.i(TAG, "startWithAppGuid($guid) for ${context.packageName}, limitAdTracking=$appLimitAdTracking")
    }

    fun registerIdentityLink(name: String, value: String) {
        identityLinks[name] = value
        Log.i(TAG, "registerIdentityLink($name, $value)")
    }

    companion object {
        internal const val TAG = "Kochava"
        private val instance = Tracker()

        @JvmStatic
        fun getInstance(): Tracker = instance
    }
}
