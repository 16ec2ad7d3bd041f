package com.quanorex.SMFlowsAndroid.monetization

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import com.quanorex.SMFlowsAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.SMFlowsAndroid.monetization.model.RemoteConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConfigUtilityTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun document(json: String) {
        File(folder.root, "AppConfig").mkdirs()
        File(folder.root, "AppConfig/doc.json").writeText(json)
        System.setProperty("firestore.dir", folder.root.path)
    }

    /** A fresh RemoteConfigUtility, as at a new start, and the status its init reports. */
    private fun start(): Pair<RemoteConfigUtility, BaseStatus?> {
        val utility = RemoteConfigUtility()
        var status: BaseStatus? = null
        runBlocking {
            utility.initConfig(context, RemoteConfig.Builder().documentId("doc").build(), object : InitCallbackInterface {
                override fun remoteConfigDone(newStatus: BaseStatus) { status = newStatus }
                override fun monetizationDone(success: Boolean) {}
                override fun onSubscriptionUpdate(newProStatus: UserProStatus) {}
            })
        }
        return utility to status
    }

    @Test
    fun decodesTheDocumentAndKeepsTheAssignedTestAcrossStarts() {
        document("""{"kochavaGUID": "kohd3d", "hideTestLabels": true,
            "remotePlacements": [{"name": "new_project_limit", "enabled": true, "count": 2}],
            "monetization": {"paywallMethod": {"activeTypes": [{"name": "inHouse", "prob": 100}]}}}""")
        val (first, status) = start()
        assertTrue(status is BaseStatus.Done)
        assertEquals("kohd3d", first.kochavaGuid)
        assertEquals(2, first.config.remotePlacements.single { it.name == "new_project_limit" }.count)
        assertEquals("inHouse", first.readRemoteTestValue(RemoteTest.paywallMethod())?.value)
        assertFalse(first.isUsingDornetia())

        // The next start reads the value kept in monetization_shared instead of drawing again.
        document("""{"monetization": {"paywallMethod": {"activeTypes": [{"name": "dornetia", "prob": 100}]}}}""")
        assertEquals("inHouse", start().first.readRemoteTestValue(RemoteTest.paywallMethod())?.value)
    }
}
