package com.quanorex.SMFlowsAndroid

import android.app.Application
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.quanorex.SMFlowsAndroid.onboarding.OnboardingPageModel
import fr.selretro.HomeDesign3D.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * showOnboardingIfNeeded in a host that sets SM Flows up itself, with the shipped document (which
 * uses Dornetia) and two onboarding pages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmFlowManagerOnboardingTest {
    @Test
    fun alreadyShownThenDornetiaThenNativeOnboarding() {
        val app = AppRun.app
        val smf = SmFlowManager.instance
        // An earlier run showed the onboarding.
        app.getSharedPreferences("onboarding_prefs", 0).edit().putBoolean("showed_onboarding", true).commit()
        // The tracker is registered before the host starts, so the library sees the host activity.
        app.registerActivityLifecycleCallbacks(smf.generateActivityTracker())
        smf.remoteConfig().documentId("v-5.6-android-fyKfa")
        smf.onboardingConfig()
            .addPage(OnboardingPageModel.titleAndImage(R.string.choose_your_plan, null))
            .addPage(OnboardingPageModel.titleAndImage(R.string.unlock_advanced_tools, null))
        smf.init(app, "5.4.1_834", "pro_subs", "key")
        val host = AppRun.start(Intent(app, FragmentActivity::class.java))
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        var done = 0

        // Already shown: the after-splash paywall, once.
        assertFalse(smf.showOnboardingIfNeeded { done++ })
        assertEquals("after_splash", AppRun.closePaywall())
        assertTrue(AppRun.top === host)
        assertEquals(1, done)

        // First run (the library's reset forgets it was shown): the Dornetia onboarding placement.
        smf.resetAll()
        // true: an onboarding placement is shown, so done reaches 2 only after its paywall closes.
        assertTrue(smf.showOnboardingIfNeeded { done++ })
        assertEquals("after_splash_with_onboarding", AppRun.closePaywall())
        assertEquals(2, done)

        // Without Dornetia (the argument overrides the config): the native pager over the pages, then the after-onboarding paywall.
        smf.resetAll()
        assertTrue(smf.showOnboardingIfNeeded(forcingDornetiaOnboarding = false) { done++ })
        fun shows(vararg texts: String) = AppRun.runFor(5_000) { AppRun.texts() == texts.toList() }
        assertTrue(shows("Choose your plan", "Next"))
        // The device turns: the pager comes back, with no paywall and the caller's callback kept.
        AppRun.rotate()
        assertTrue(shows("Choose your plan", "Next"))
        AppRun.tap("Next")
        assertTrue(shows("Unlock all the advanced tools", "Continue"))
        AppRun.tap("Continue")
        assertEquals("after_onboarding", AppRun.closePaywall())
        assertEquals(3, done)
        // One move-to-home event is sent for each of the three completed flows.
        assertEquals(3, AppRun.sent("ce_splash_move_to_home"))
    }
}
