/*
 * Decides on each showReview call whether to show a review popup, request an in-app rating, or
 * hand control back through a fallback callback. The rated flag, two counters, and the "no review"
 * flag and date live in SharedPreferences opened by initInstance. Before initInstance runs, every
 * read returns its default and every write is dropped. showReview checks its gates in order
 * against the remote ratings config, and most early exits go through startRating. startRating
 * keeps its own counter and launches the Play in-app review flow every ratingMultiple-th call.
 */
package com.quanorex.SMFlowsAndroid.review

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.general.utils.PaywallTracker
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import com.quanorex.SMFlowsAndroid.monetization.RemoteConfigUtility
import com.quanorex.SMFlowsAndroid.monetization.implementations.DornetiaUtility
import com.quanorex.SMFlowsAndroid.monetization.model.PlacementCheckAction

import java.util.concurrent.TimeUnit

class ReviewManager {

    companion object {
        /**
         * Analytics event names, each sent through event().
         */
        private const val EV_NOT_SHOWING_LEAVE_REVIEW = "ce_not_showing_leave_review_tapped"
        private const val EV_NOT_SHOWING_NO_REVIEW = "ce_not_showing_no_review_tapped"
        private const val EV_DID_NOT_INIT = "ce_smreview_did_not_init"
        private const val EV_RESET_COUNTERS = "ce_reset_review_counters"
        private const val EV_PLACEMENT_NOT_FOUND = "ce_review_placement_not_found"
        private const val EV_COUNTER_MULTIPLE = "ce_review_counter_multiple"
        private const val EV_COUNTER_NOT_MULTIPLE = "ce_review_counter_not_multiple"
        private const val EV_WILL_PRESENT = "ce_will_present_ask_review_popup"
        private const val EV_RATING_SHOW = "ce_rating_show"
        private const val EV_RATING_NO_SHOW = "ce_rating_no_show"
        private const val EV_SHOWING_RATING_ALERT = "ce_showing_rating_alert"

        /**
         * Preference keys. The rated flag uses the inline key DID_RATE_APP instead.
         */
        private const val KEY_NO_REVIEW_TAPPED = "no_review_tapped"
        private const val KEY_NO_REVIEW_TAP_DATE = "no_review_tap_date"
        private const val KEY_RATING_COUNTER = "rating_counter"
        private const val KEY_REVIEW_COUNTER = "review_counter"

        private const val REVIEW_METHOD_DORNETIA = "dornetia"
        /**
         * The shared instance that callers reach through instance or getInstance().
         */
        @JvmField val instance = ReviewManager()
        fun getInstance() = instance
    }

    /**
     * Stays null until initInstance, so every persisted property falls back to its default.
     */
    private var preferences: SharedPreferences? = null
    var config: ReviewUiConfig = ReviewUiConfig()
        private set


    /**
     * Call this before showReview. Without it reviewCounter always reads 0, so counter is always
     * 1, and a prompt appears only when leaveReviewMultiple is 1 or the call is forced.
     */
    fun initInstance(context: Context) {
        preferences = context.getSharedPreferences(
            "skitracks_new.prefs",
            Context.MODE_PRIVATE
        )
    }

    var didRateApp: Boolean
        get() {
            val prefs = preferences ?: return false
            return prefs.getBoolean("DID_RATE_APP", false)
        }

        set(value) {
            val prefs = preferences ?: return
            prefs.edit().apply {
                putBoolean("DID_RATE_APP", value)
                // commit() writes synchronously, so the new value is on disk before the setter
                // returns.
                commit()
            }
        }

    /**
     * Counts the showReview calls that got past the rated, config, placement and no-review gates,
     * including forced ones.
     */
    private var reviewCounter: Int
        get() {
            val prefs = preferences ?: return 0
            return prefs.getInt(KEY_REVIEW_COUNTER, 0)
        }
        set(value) {
            val prefs = preferences ?: return
            prefs.edit().apply {
                putInt(KEY_REVIEW_COUNTER, value)
                commit()
            }
        }

    /**
     * Counts the startRating calls made while the config is present. It is kept separate from
     * reviewCounter.
     */
    private var ratingCounter: Int
        get() {
            val prefs = preferences ?: return 0
            return prefs.getInt(KEY_RATING_COUNTER, 0)
        }
        set(value) {
            val prefs = preferences ?: return
            prefs.edit().apply {
                putInt(KEY_RATING_COUNTER, value)
                commit()
            }
        }

    private var noReviewTapped: Boolean
        get() {
            val prefs = preferences ?: return false
            return prefs.getBoolean(KEY_NO_REVIEW_TAPPED, false)
        }
        set(value) {
            val prefs = preferences ?: return
            prefs.edit().apply {
                putBoolean(KEY_NO_REVIEW_TAPPED, value)
                commit()
            }
        }

    /**
     * Epoch milliseconds, since it is compared with System.currentTimeMillis. A value of 0 means
     * unset and disables the reset window.
     */
    private var noReviewTapDate: Long
        get() {
            val prefs = preferences ?: return 0L
            return prefs.getLong(KEY_NO_REVIEW_TAP_DATE, 0L)
        }
        set(value) {
            val prefs = preferences ?: return
            prefs.edit().apply {
                putLong(KEY_NO_REVIEW_TAP_DATE, value)
                commit()
            }
        }

    /**
     * Public alias over the private persisted reviewCounter.
     */
    var shouldShowRateCount: Int
        get() = reviewCounter
        set(value) {
            reviewCounter = value
        }

    /**
     * forcing skips the placement, no-review and counter-multiple gates, but a rated app or a
     * missing config still ends in fallback. Once the prompt is due, fallback runs only when no
     * usable fragment manager exists.
     */
    fun showReview(
        supportFragmentManager: FragmentManager?,
        forcing: Boolean = false,
        placementCheckAction: PlacementCheckAction,
        onPopupDue: (() -> Unit)? = null,
        fallback: () -> Unit
    ) {
        val trigger = placementCheckAction.value
        if (didRateApp) {
            event(EV_NOT_SHOWING_LEAVE_REVIEW)
            fallback.invoke()
            return
        }
        val cfg = RemoteConfigUtility.getInstance().ratingsReviewsConfig()
        if (cfg == null) {
            event(EV_DID_NOT_INIT)
            fallback.invoke()
            return
        }
        if (!forcing && !cfg.activePlacements.contains(trigger)) {
            event(EV_PLACEMENT_NOT_FOUND, bundleOf("cp_placement" to trigger))
            fallback.invoke()
            return
        }
        // A missing resetReviewAfterDays becomes -1, which turns the reset window off.
        val resetDays = cfg.resetReviewAfterDays ?: -1
        if (noReviewTapDate != 0L && resetDays != -1) {
            // toDays truncates, so 29.9 elapsed days counts as 29. With resetDays 30, a tap made
            // 31 days ago triggers reset, which clears noReviewTapped before the next check.
            val dayDiff = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - noReviewTapDate)
            if (dayDiff >= resetDays) {
                event(EV_RESET_COUNTERS, bundleOf("cp_resetAfterDays" to resetDays))
                reset()
            }
        }
        // A user who tapped "no review" gets only the rating path, never the review popup.
        if (!forcing && noReviewTapped) {
            event(EV_NOT_SHOWING_NO_REVIEW)
            startRating(trigger)
            fallback.invoke()
            return
        }

        // The counter is incremented and saved before the decision, even when forcing. With
        // multiple 3, calls 1 and 2 are skipped and call 3 prompts. A missing or non-positive
        // multiple never prompts unless forced.
        val multiple = cfg.leaveReviewMultiple ?: -1
        val counter = reviewCounter + 1
        reviewCounter = counter
        val shouldShowPrompt = (multiple > 0) && (counter % multiple == 0)
        if (!forcing && !shouldShowPrompt) {
            event(EV_COUNTER_NOT_MULTIPLE)
            startRating(trigger)
            fallback.invoke()
            return
        }
        event(EV_COUNTER_MULTIPLE)
        // Fragment transactions committed after state is saved throw an exception. In that case
        // onPopupDue runs if given, otherwise fallback.
        if (supportFragmentManager == null || supportFragmentManager.isStateSaved) {
            LogUtility.log(this, "No fragment manager for the review popup, delegating")
            (onPopupDue ?: fallback).invoke()
            return
        }
        // The Dornetia path falls back to the in-house dialog through its second callback.
        if (cfg.reviewMethod == REVIEW_METHOD_DORNETIA) {
            presentWithDornetia(trigger, supportFragmentManager)
            return
        }
        presentWithInHouse(supportFragmentManager)
    }

    private fun presentWithDornetia(
        trigger: String,
        supportFragmentManager: FragmentManager
    ) {
        // The first callback marks the app rated. The second falls through to the in-house dialog.
        DornetiaUtility.getInstance().presentReviewPopup(trigger, {
            // Marks rated only when the Dornetia first callback runs.
            didRateApp = true
        }, {
            presentWithInHouse(supportFragmentManager)
        })
    }

    private fun presentWithInHouse(
        supportFragmentManager: FragmentManager
    ) {
        event(EV_WILL_PRESENT)
        LogUtility.log(this@ReviewManager, "Showing review dialog here")
        ReviewDialog.showDialog(supportFragmentManager)
    }

    /**
     * With ratingMultiple 5, calls 5, 10 and so on request a review. A missing config returns
     * before the counter changes.
     */
    private fun startRating(trigger: String) {
        val cfg = RemoteConfigUtility.getInstance().ratingsReviewsConfig()
        if (cfg == null) {
            event(EV_DID_NOT_INIT)
            return
        }
        val multiple = cfg.ratingMultiple ?: -1

        val counter = ratingCounter + 1
        ratingCounter = counter
        if (multiple > 0 && counter % multiple == 0) {
            event(EV_RATING_SHOW)
            event(EV_SHOWING_RATING_ALERT, bundleOf("cp_trigger" to trigger))
            // The counter has already advanced, so with no current activity this turn is used up
            // without any request. markReviewed is false, so this path never sets didRateApp.
            PaywallTracker.currentActivity?.let { activity ->
                requestReviewToApi(activity, markReviewed = false)
            }
        } else {
            event(EV_RATING_NO_SHOW)
        }
    }

    /**
     * Requests ReviewInfo, then launches the Play review flow. With markReviewed, didRateApp is
     * set as soon as the request succeeds, before the flow is launched.
     */
    fun requestReviewToApi(activity: Activity, markReviewed: Boolean = true) {
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                if (markReviewed) {
                    didRateApp = true
                }
                val reviewInfo: ReviewInfo = task.result
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                // The completion listener ignores the task result, so this event is sent on every
                // completed launch.
                flow.addOnCompleteListener {
                    AnalyticsUtils.getInstance().sendEventParams(AnalyticsEvent.Builder()
                        .name("ce_review_dialog_showed").build()
                    )
                }
            } else {
                AnalyticsUtils.getInstance().sendEventParams(AnalyticsEvent.Builder()
                    .name("ce_review_dialog_error").build()
                )
            }
        }
    }

    /**
     * Replaces the UI config that the public config getter exposes.
     */
    fun initReviewUi(newConfig: ReviewUiConfig) {
        config = newConfig
    }

    /**
     * Clears the rated and "no review" state but keeps both counters, so the multiples keep
     * counting from where they were.
     */
    fun reset() {
        noReviewTapped = false
        noReviewTapDate = 0L
        didRateApp = false
    }

    /**
     * Clears everything reset() clears and also sets both counters back to 0.
     */
    fun resetAll() {
        didRateApp = false
        reviewCounter = 0
        ratingCounter = 0
        noReviewTapped = false
        noReviewTapDate = 0L
    }

    /**
     * Attaches the parameter bundle only when one is given, then sends the event.
     */
    private fun event(name: String, params: Bundle? = null) {
        val builder = AnalyticsEvent.Builder().name(name)
        params?.let { builder.targetBundle(it) }
        AnalyticsUtils.getInstance().sendEventParams(builder.build())
    }
}
