/*
 * Points the test Firestore at a temporary folder through the "firestore.dir" property and reads
 * its documents back as AppConfig/<id>.json files there. One test writes a config and a copy of
 * it. The other seeds a document and a saved paywall assignment and starts the library in testing
 * mode. It then goes through the free switch, the forced states, a remote-test override and two
 * resets.
 */
package com.quanorex.SMFlowsAndroid

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.quanorex.SMFlowsAndroid.monetization.AppConfig
import com.quanorex.SMFlowsAndroid.monetization.LimitType
import com.quanorex.SMFlowsAndroid.monetization.MonetizationModel
import com.quanorex.SMFlowsAndroid.monetization.RemoteTest
import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus
import com.quanorex.SMFlowsAndroid.onboarding.OnBoardingUtility
import fr.selretro.HomeDesign3D.AppRun
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin calls and the testing API, on the library alone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmFlowManagerRemoteConfigTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val smf = SmFlowManager.instance

    private fun document(id: String) = File(folder.root, "AppConfig/$id.json")

    @Test
    fun createAndDuplicateWriteTheDocumentsThroughFirestore() {
        System.setProperty("firestore.dir", folder.root.path)
        val config = AppConfig.Builder()
            .monetization(MonetizationModel.Builder().paywallMethod(LimitType("paywallMethod", "inHouse", true)).build())
            .oldUsersDate("2020-06-01").newUserMonetizationPercentage(40).kochavaGUID("kohd3d").build()
        // A document counts as written only once its file exists and its text, with trailing
        // whitespace dropped, ends with "}".
        val written = { id: String -> document(id).takeIf { it.exists() }?.readText()?.trimEnd()?.endsWith("}") == true }

        smf.createAppConfig(app, config, "created")
        // Each write is awaited by polling its file for up to 8 000 ms.
        assertTrue(AppRun.runFor(8_000) { written("created") })
        smf.duplicateAppConfig(app, "created", "copied")
        assertTrue(AppRun.runFor(8_000) { written("copied") })
        val copy = runBlocking { Firebase.firestore.collection("AppConfig").document("copied").get().await() }
        // The copy, read back through the Firestore API, must equal the config built above, as
        // AppConfig's equality compares them.
        assertEquals(config, copy.toObject(AppConfig::class.java))
    }

    @Test
    fun theFreeSwitchTheForcedStatesTheOverrideAndTheResetThatRebinds() {
        // Written before the property is set and before init, so init reads it. isAppFree defaults
        // to "yes", and paywallMethod draws inHouse with probability 100.
        document("testing").apply { parentFile!!.mkdirs() }.writeText("""{"hideTestLabels": false, "monetization": {
            "isAppFree": {"defaultType": "yes", "useDefault": true},
            "paywallMethod": {"activeTypes": [{"name": "inHouse", "prob": 100}]}}}""")
        System.setProperty("firestore.dir", folder.root.path)
        // The assignment kept from an earlier start, when the document chose Dornetia.
        app.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE).edit()
            .putBoolean("didAssign5b", true).putString("paywallMethod", "dornetia").commit()
        val adsMode = RemoteTest.newTest("adsMode", "on")
        smf.remoteConfig().documentId("testing").remoteTest(adsMode)
        // Sets the testing options before init runs.
        smf.initForTesting(showOnboarding = false, showReview = false, monetizationDebug = true)
        smf.init(app, "5.6", "pro_subs", "key")
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })

        val subs = UserSubStatus.instance
        // Debug is on because initForTesting asked for it, and test labels show because the
        // document sets hideTestLabels to false.
        assertTrue(smf.monetizationDebug() && smf.showingTestLabels())
        // isAppFree "yes" in the document makes the app free: the user counts as pro.
        assertTrue(subs.usingDornetia() && subs.userIsPro())
        // The forced states win over the document's free switch: first free, then pro again.
        smf.forceFreeForTesting()
        assertFalse(subs.userIsPro())
        smf.forceProForTesting()
        assertTrue(subs.userIsPro())

        // readRemoteTest gives the override, not the test's default.
        smf.overrideRemoteTest(app, RemoteTest.fromSaved(adsMode, "off"))
        assertEquals("off", smf.readRemoteTest(adsMode)?.value)

        OnBoardingUtility.instance.saveOnboardingShown()
        smf.resetAll()
        // resetAll also forgets that the onboarding was shown.
        assertFalse(OnBoardingUtility.instance.didShowWebOnboarding)

        // The reset draws again from the document (inHouse) and re-binds to the native interface, free.
        runBlocking { smf.resetForTesting(app) }
        // Before this reset, the saved "dornetia" assignment outweighed the document's inHouse at
        // init, which is why usingDornetia held above.
        assertFalse(subs.usingDornetia() || subs.userIsPro())
    }
}
