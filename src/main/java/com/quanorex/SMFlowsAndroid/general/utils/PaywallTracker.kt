package com.quanorex.SMFlowsAndroid.general.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import java.lang.ref.WeakReference

/**
 * Object for monitoring and managing the current activity in the application.
 *
 * The PaywallTracker implements [Application.ActivityLifecycleCallbacks] to track the current activity as it
 * transitions through resumed and paused states. This allows access to the active activity
 * and its [FragmentManager] for other components, such as showing paywalls.
 *
 * #### Example
 * ```kotlin
 * PaywallTracker.currentActivity
 * ```
 *
 * @property currentActivity The current active FragmentActivity, if any.
 * @property fragmentManager FragmentManager of the current active activity.
 */
object PaywallTracker : Application.ActivityLifecycleCallbacks {

    /**
     * A weak reference lets this singleton avoid keeping a finished activity in memory. The value
     * is null when no FragmentActivity is resumed.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null

    /**
     * This is null between a pause and the next resume, and also after the activity has been
     * collected.
     */
    val fragmentManager: FragmentManager?
        get() = activityRef?.get()?.supportFragmentManager

    val currentActivity: FragmentActivity?
        get() = activityRef?.get()

    /**
     * Called when an activity transitions to the resumed state.
     *
     * Updates [activityRef] with the resumed activity if
     * it is a [FragmentActivity]. Logs the activity state transition.
     *
     * @param activity The activity that has been resumed.
     */
    override fun onActivityResumed(activity: Activity) {
        // A resumed activity that is not a FragmentActivity leaves the previous reference in
        // place.
        if (activity is FragmentActivity) {
            activityRef = WeakReference(activity)
        }

        LogUtility.log(this,"$activity resumed")
    }

    /**
     * Called when an activity transitions to the paused state.
     *
     * Clears the [activityRef] reference to ensure it
     * does not hold outdated data. Logs the activity state transition.
     *
     * @param activity The activity that has been paused.
     */
    override fun onActivityPaused(activity: Activity) {
        // This clears the reference even when the paused activity differs from the one stored, so
        // a pause always leaves the value null until the next resume.
        activityRef = null
        LogUtility.log(this,"$activity paused")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
