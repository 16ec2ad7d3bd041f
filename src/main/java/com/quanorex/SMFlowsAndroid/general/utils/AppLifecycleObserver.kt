package com.quanorex.SMFlowsAndroid.general.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils

/**
 * Observer class for handling application lifecycle events.
 *
 * The AppLifecycleObserver class implements [DefaultLifecycleObserver] to respond to
 * lifecycle events and send analytics events to track app state changes. It triggers
 * relevant events when the app enters the foreground, background, or is about to terminate.
 *
 * This class uses [AnalyticsUtils] to log these lifecycle events.
 */
class AppLifecycleObserver: DefaultLifecycleObserver {

    /**
     * Triggered when the observed lifecycle owner is created.
     *
     * @param owner The lifecycle owner for the observed lifecycle.
     */
    override fun onCreate(owner: LifecycleOwner) {
        // Nothing is logged on create. Only resume, stop and destroy send analytics events.
        super.onCreate(owner)
    }

    /**
     * Triggered when the observed lifecycle owner is started.
     *
     * @param owner The lifecycle owner for the observed lifecycle.
     */
    override fun onStart(owner: LifecycleOwner) {
    }

    /**
     * Triggered when the observed lifecycle owner is resumed.
     *
     * Sends an analytics event to indicate that the app is about to enter the foreground.
     *
     * @param owner The lifecycle owner for the observed lifecycle.
     */
    override fun onResume(owner: LifecycleOwner) {
        // Resume can happen many times in one session, so this event fires on every return to the
        // foreground, not just once at launch.
        AnalyticsUtils.getInstance().sendEventParams(AnalyticsEvent.Builder().name("ce_app_will_enter_foreground").build())
    }

    /**
     * Triggered when the observed lifecycle owner is paused.
     *
     * @param owner The lifecycle owner for the observed lifecycle.
     */
    override fun onPause(owner: LifecycleOwner) {
        // Pause sends no event. Background is reported only at stop, so brief pauses such as
        // dialogs are not counted as leaving the app.
        super.onPause(owner)
    }

    /**
     * Triggered when the observed lifecycle owner is stopped.
     *
     * Sends an analytics event to indicate that the app has entered the background.
     *
     * @param owner The lifecycle owner for the observed lifecycle.
     */
    override fun onStop(owner: LifecycleOwner) {
        // This pairs with the foreground event sent from onResume. The event names are string
        // literals, so a change here must match whatever consumes them.
        AnalyticsUtils.getInstance().sendEventParams(AnalyticsEvent.Builder().name("ce_app_did_enter_background").build())
    }

    /**
     * Triggered when the observed lifecycle owner is destroyed.
     *
     * Sends an analytics event to indicate that the app is about to terminate.
     *
     * @param owner The lifecycle owner for the observed lifecycle.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        // This only fires if the owner actually reaches the destroyed state. A process killed in
        // the background never gets here, so the event can be missing.
        AnalyticsUtils.getInstance().sendEventParams(AnalyticsEvent.Builder().name("ce_app_will_terminate").build())
    }
}
