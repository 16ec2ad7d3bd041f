package com.quanorex.SMFlowsAndroid.general.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.quanorex.SMFlowsAndroid.analytics.AnalyticEventNames
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils

/**
 * Started by SmFlowManager.init. Declared with stopWithTask="false", so Android calls
 * onTaskRemoved when the user removes the app's task: that is reported as the app's termination.
 */
class AppTerminationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Android calls this when the user removes the app's task. The event is sent first, and then
     * stopSelf ends the service, since nothing binds to it.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder().name(AnalyticEventNames.ce_app_will_terminate.name).build()
        )
        stopSelf()
    }
}
