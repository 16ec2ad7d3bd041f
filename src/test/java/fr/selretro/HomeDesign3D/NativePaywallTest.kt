package fr.selretro.HomeDesign3D

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.quanorex.SMFlowsAndroid.SmFlowManager
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.monetization.dialog.NativePaywallDialog
import com.quanorex.SMFlowsAndroid.monetization.implementations.NativeMonetization
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app with the native paywall (paywallMethod inHouse): no gate blocks, the paywall activity
 *  shows NativePaywallDialog. */
@RunWith(RobolectricTestRunner::class)
class NativePaywallTest {
    companion object {
        @BeforeClass @JvmStatic
        fun document() = AppRun.useDocument { it.replace("\"defaultType\": \"dornetia\"", "\"defaultType\": \"inHouse\"") }
    }

    /**
     * Looks only at the activity on top; it throws if that is not a FragmentActivity.
     */
    private fun dialogs() = (AppRun.top as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<NativePaywallDialog>()

    @Test
    fun gatesStayOpenAndThePaywallActivityShowsTheNativePaywall() {
        AppRun.launch()
        // Play Billing answers that the store is unavailable here: monetization ends in an error.
        assertTrue(AppRun.runFor(30_000) { SmFlowManager.instance.currentStatus.value.monetizationStatus is BaseStatus.Error })
        // Both triggers pass: with this paywall the new project quota never refuses, where the
        // shipped document refuses the second.
        assertTrue(SmFlowsBridge.placementTrigger("new_project_limit"))
        assertTrue(SmFlowsBridge.placementTrigger("new_project_limit"))
        // -1 is the answer for a placement with no limit.
        assertEquals(-1, SmFlowsBridge.placementLimit("library_objects_click"))
        // Without its placement extra the paywall activity closes at once.
        assertTrue(AppRun.start(Intent(AppRun.app, SmFlowsPaywallActivity::class.java)).isFinishing)
        // Gives the finishing activity time to go, so the splash is back on top.
        AppRun.runFor(500)
        assertTrue(AppRun.top is SmFlowsSplashActivity)

        // The test connects the native interface, as a store that answers would.
        UserSubStatus.instance.monetizationInterface = NativeMonetization.instance
        AppRun.start(Intent(AppRun.app, SmFlowsPaywallActivity::class.java).putExtra("placement", "export_3d_click"))
        assertTrue(AppRun.runFor(5_000) { AppRun.top is SmFlowsPaywallActivity && dialogs().isNotEmpty() })
        // Dismissing the dialog must also finish its activity, which brings the splash back.
        dialogs().single().dismiss()
        assertTrue(AppRun.runFor(5_000) { AppRun.top is SmFlowsSplashActivity })
    }
}
