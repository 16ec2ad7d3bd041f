/*
 * Wraps Firebase Analytics behind a shared singleton. init records app version data, settles a
 * persistent user id in SharedPreferences, sets user properties and logs the first-open and
 * session-start events. Other code then passes AnalyticsEvent objects to sendEventParams, which
 * copies their params into a Bundle and logs them. Until init runs, the Firebase instance is null
 * and events reach only the local log.
 */
package com.quanorex.SMFlowsAndroid.analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import java.util.Locale

class AnalyticsUtils {

    companion object {
        /**
         * Mutable shared instance; KochavaUtility reads the user id through it.
         */
        @JvmField var instance : AnalyticsUtils = AnalyticsUtils()
        fun getInstance() = instance
    }

    var wasFirstOpen : Boolean = false
    val userPrefsIdKey = "user_id_analytics"

    var analyticsInstance : FirebaseAnalytics? = null
    /**
     * Assigned only in init, so a sendEventParams call that asks for a refresh before init throws.
     */
    lateinit var sharedPreferences : SharedPreferences
    var appVersion = "UNK"
    var appVersionName = ""
    var appBuild  = ""

    var userDefaultsID : String

    init {
        val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')

        // Fallback id of nine random characters drawn from the 62 letters and digits, kept only
        // when neither an ANDROID_ID nor a stored id replaces it.
        userDefaultsID = (1..9).map { allowedChars.random() }.joinToString("")
    }

    /**
     * Order matters: the ANDROID_ID replaces the random id, then setDefaultParams may replace it
     * with the stored id, and only then are the session events sent under the final id.
     */
    fun init(context : Context, version : String) {

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        androidId?.let {
            userDefaultsID = it
        }
        appVersion = version
        // If the package lookup fails, the version name and build stay empty strings.
        try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersionName = packageInfo.versionName ?: ""
            appBuild = packageInfo.versionCode.toString()
        } catch (e: Exception) {
        }


        analyticsInstance = FirebaseAnalytics.getInstance(context)

        sharedPreferences = context.getSharedPreferences("analytics_shared", Context.MODE_PRIVATE)

        setDefaultParams()
        sendFirstOpenOrSessionEvent()
    }

    fun currentUserId() : String{
        return userDefaultsID
    }
    private fun setDefaultParams() {
        // A stored id always wins, so the first id saved stays the user id on later launches. On
        // the first run, the current id is written synchronously and the launch is marked as a
        // first open.
        if (sharedPreferences.contains(userPrefsIdKey)) {
            userDefaultsID = sharedPreferences.getString(userPrefsIdKey, userDefaultsID) ?: userDefaultsID
        } else {
            val editor = sharedPreferences.edit()
            editor.putString(userPrefsIdKey, userDefaultsID)
            editor.commit()

            wasFirstOpen = true
        }

        analyticsInstance?.setUserId(userDefaultsID)

        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_countryId.name, Locale.getDefault().country)
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_preferred_language.name, Locale.getDefault().language)

        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_app_version.name, appVersion)


        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_version.name, appVersionName)
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_build.name, appBuild)
    }

    fun attachExtraPropertiesAfterInit(){
        // Reads the subscription status at call time, so a later change needs another call.
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_is_premium.name, if (UserSubStatus.instance.userIsPro()) "true" else "false")
    }

    fun sendEventParams(event : AnalyticsEvent) {
        if (!event.hasName()) {
            LogUtility.error(this, "$event has no name. Will not log")
            return
        }

        LogUtility.log(this, "Analytics sending -> ${event.stringRep()}")

        val bundle = event.bundleForLog()

        // For params a="x", b=2 and c=1.5, the bundle gets a and b only.
        if (event.hasParams()) {
            for (key in event.getParams().keys) {

                val value = event.getParams()[key]

                // Only String, Int and Long values are copied into the bundle; other types are
                // silently left out.
                if (value is String) {
                    bundle.putString(key, value)
                }

                if (value is Int) {
                    bundle.putInt(key, value)
                }

                if (value is Long) {
                    bundle.putLong(key, value)
                }
            }
        }

        if (event.shouldRefreshParams()) {
            instance.setDefaultParams()
        }

        analyticsInstance?.logEvent(event.name, bundle)
    }

    private fun sendFirstOpenOrSessionEvent() {
        if (wasFirstOpen) {
            sendEventParams(AnalyticsEvent.Builder().name("ce_first_open").build())
        }

        sendEventParams(AnalyticsEvent.Builder().name("ce_session_start").build())
    }
}
