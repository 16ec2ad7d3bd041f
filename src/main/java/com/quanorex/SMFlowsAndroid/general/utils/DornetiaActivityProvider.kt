package com.quanorex.SMFlowsAndroid.general.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dornetia.sdk.misc.ActivityProvider
import java.lang.ref.WeakReference

/**
 * Singleton provider for the current [Activity] used by Dornetia.
 *
 * The DornetiaActivityProvider tracks the current active activity and
 * provides it to the Dornetia SDK or other components that need activity context.
 * If the last resumed activity is no longer active or finishing, it falls back
 * to [PaywallTracker] to obtain a safe activity reference.
 *
 * Register it using [register] during app startup to ensure proper tracking.
 */
object DornetiaActivityProvider : ActivityProvider, Application.ActivityLifecycleCallbacks {

    /**
     * This differs from PaywallTracker: it is set for any Activity type, and pause does not clear
     * it.
     */
    private var lastResumed: WeakReference<Activity>? = null

    /**
     * Registers this provider to track activity lifecycle events.
     *
     * Call this once during your app initialization (e.g., in your Application class).
     *
     * @param application Your application instance.
     */
    fun register(application: Application) {
        // Prevent duplicate registration then register ourselves
        application.unregisterActivityLifecycleCallbacks(this)
        // Unregistering first makes repeated register calls harmless, so events are not delivered
        // twice to this object.
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Returns the current activity to be used by the Dornetia SDK.
     *
     * Priority:
     * 1. Last resumed [Activity] if it is still alive (not finishing or destroyed).
     * 2. Fallback to [PaywallTracker.currentActivity] if the primary is invalid.
     */
    override fun getCurrentActivity(): Activity? {
        val primary = lastResumed?.get()
        // A paused activity still counts here, because only finishing or destroyed states rule it
        // out.
        if (primary != null && !primary.isFinishing && !primary.isDestroyed) {
            return primary
        }

        // This can also be null, since PaywallTracker clears its value on every pause.
        return PaywallTracker.currentActivity
    }

    override fun onActivityResumed(activity: Activity) {
        // This overwrites the value on every resume, so it holds the most recently resumed
        // activity of any kind.
        lastResumed = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Clear only if the destroyed activity is the one we hold
        if (lastResumed?.get() === activity) {
            lastResumed = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
