/*
 * Tracks through one shared instance whether onboarding has been shown, persisting that flag to
 * private shared preferences once initShowOnboarding has run, and keeps the current
 * OnBoardingUiConfig. showOnBoarding passes the fragment manager and callback to
 * OnBoardingDialog.showDialog.
 */
package com.quanorex.SMFlowsAndroid.onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentManager

class OnBoardingUtility {
    companion object {
        /**
         * Exposed as a JvmField so Java code can read it as a static field; getInstance returns
         * the same object.
         */
        @JvmField val instance = OnBoardingUtility()
        fun getInstance() = instance
    }

    var initialPaywallShowed: Boolean = false
    /**
     * Stays null until initShowOnboarding runs; before then saves change only the in-memory flag.
     */
    private var sharedPreferences: SharedPreferences? = null

    val usingDornetiaOnboardingIntentKey = "using_dornetia_onboarding"
    /**
     * Reads true until initShowOnboarding loads the stored value, whose default when never saved
     * is false.
     */
    var didShowWebOnboarding = true
    var config: OnBoardingUiConfig = OnBoardingUiConfig()
        private set

    fun resetAll() {
        saveOnboardingShown(false)
        didShowWebOnboarding = false
        initialPaywallShowed = false
    }


    /**
     * Unlike resetAll, this leaves the persisted flag untouched.
     */
    fun resetForTesting() {
        didShowWebOnboarding = false
        initialPaywallShowed = false
    }

    fun initShowOnboarding(context: Context) {
        sharedPreferences = context.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)
        didShowWebOnboarding = sharedPreferences?.getBoolean("showed_onboarding", false) ?: true
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    fun saveOnboardingShown(value: Boolean = true) {
        didShowWebOnboarding = value
        sharedPreferences?.apply {
            edit().apply {
                putBoolean("showed_onboarding", value)
                commit()
            }
        }
    }

    fun showOnBoarding(
        supportFragmentManager: FragmentManager,
        onDone: (() -> Unit)?
    ) {
        OnBoardingDialog.showDialog(
            supportFragmentManager,
            onDone
        )
    }

    fun initOnboardingUi(newConfig: OnBoardingUiConfig){
        config = newConfig
    }
}
