/*
 * Checks how RemoteConfigUtility loads its config document and what it keeps between starts.
 * document() writes or deletes the JSON file that the firestore.dir system property points at. The
 * local HTTP server answers as the backup mirror. start() builds a new utility, runs initConfig to
 * completion and captures the status that remoteConfigDone reports. Within one test, the
 * monetization_shared preferences and whatever cache the utility writes carry over from start to
 * start, so the order of steps inside each test matters.
 */
package com.quanorex.SMFlowsAndroid.monetization

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import com.quanorex.SMFlowsAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.SMFlowsAndroid.monetization.model.RemoteConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
    /**
     * JUnit creates this folder before each test and deletes it after, and document() points
     * firestore.dir at its root.
     */
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The seed test reads and writes the kept seed keys here directly, to compare them with what
     * the utility reports.
     */
    private val prefs = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)

    // The backup mirror: serves `mirror` as /doc.json (404 while null) and notes the Authorization header.
    private var mirror: String? = null
    /**
     * Overwritten on every request, so it holds only the latest call's header, or null when that
     * call sent none.
     */
    private var authorization: String? = null
    /**
     * Port 0 lets the system pick a free port, which start() reads back from server.address.port.
     * The server starts as the test instance is built and is stopped in stopMirror.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            // A body is served only when mirror is set and the path is exactly /doc.json, so a
            // request for any other document, such as /other.json, gets 404.
            val body = mirror?.takeIf { exchange.requestURI.path == "/doc.json" }?.toByteArray()
            // A length of -1 tells HttpServer that no body follows, and the headers must be sent
            // before anything is written to responseBody.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.use { out -> out.write(it) } }
            // Closing ends the exchange in both cases, including a 404 where no body stream was
            // used.
            exchange.close()
        }
        start()
    }

    /**
     * stop(0) returns without waiting for exchanges still in progress.
     */
    @After fun stopMirror() = server.stop(0)

    /**
     * json == null deletes the file, so the next start finds no document for id "doc". The
     * property is set on every call, replacing any directory an earlier test left in it.
     */
    private fun document(json: String?) {
        File(folder.root, "AppConfig").mkdirs()
        val file = File(folder.root, "AppConfig/doc.json")
        if (json == null) file.delete() else file.writeText(json)
        System.setProperty("firestore.dir", folder.root.path)
    }

    /** A fresh RemoteConfigUtility, as at a new start, and the status its init reports. */
    private fun start(documentId: String = "doc"): Pair<RemoteConfigUtility, BaseStatus?> {
        // A new instance each time, so nothing carries over in memory: only the preferences, the
        // files and the utility's own cache reach the next start.
        val utility = RemoteConfigUtility()
        var status: BaseStatus? = null
        // The backup base URL carries the server's chosen port, and the token "tok" must arrive as
        // "Bearer tok", as asserted later.
        val remoteConfig = RemoteConfig.Builder().documentId(documentId)
            .configBackupBaseUrl("http://localhost:${server.address.port}").configBackupToken("tok").build()
        // runBlocking returns only when initConfig does. If remoteConfigDone has not been called
        // by then, status stays null and the `is` checks fail.
        runBlocking {
            utility.initConfig(context, remoteConfig, object : InitCallbackInterface {
                override fun remoteConfigDone(newStatus: BaseStatus) { status = newStatus }
                override fun monetizationDone(success: Boolean) {}
                override fun onSubscriptionUpdate(newProStatus: UserProStatus) {}
            })
        }
        return utility to status
    }

    /**
     * The values seen here are "firestore", "cache", the mirror's label and "none".
     */
    private fun RemoteConfigUtility.source() = monetizationDebugSnapshot(context).configSource

    @Test
    fun decodesTheDocumentAndKeepsTheAssignedTestAcrossStarts() {
        // paywallMethod offers a single type at prob 100, so the first draw can only give inHouse.
        document("""{"kochavaGUID": "kohd3d", "hideTestLabels": true,
            "remotePlacements": [{"name": "new_project_limit", "enabled": true, "count": 2}],
            "monetization": {"paywallMethod": {"activeTypes": [{"name": "inHouse", "prob": 100}]}}}""")
        val (first, status) = start()
        assertTrue(status is BaseStatus.Done)
        assertEquals("kohd3d", first.kochavaGuid)
        assertEquals(2, first.config.remotePlacements.single { it.name == "new_project_limit" }.count)
        assertEquals("inHouse", first.readRemoteTestValue(RemoteTest.paywallMethod())?.value)
        // With paywallMethod drawn as inHouse, isUsingDornetia is expected to be false.
        assertFalse(first.isUsingDornetia())

        // The next start reads the value kept in monetization_shared instead of drawing again.
        document("""{"monetization": {"paywallMethod": {"activeTypes": [{"name": "dornetia", "prob": 100}]}}}""")
        // The new document offers only dornetia at 100, so inHouse here can only come from the
        // value the first start kept.
        assertEquals("inHouse", start().first.readRemoteTestValue(RemoteTest.paywallMethod())?.value)
    }

    @Test
    fun fallsBackToTheMirrorThenTheCacheOfTheSameDocumentThenTheDefaults() {
        document("""{"kochavaGUID": "firestore", "newUserMonetizationPercentage": 30}""")
        // The file exists and decodes, so the first start reports the firestore source and leaves
        // a cache for document "doc".
        assertEquals("firestore", start().first.source())

        // Missing document, mirror down: the cache that the Firestore read left.
        document(null)
        val (cached, cachedStatus) = start()
        assertEquals("cache", cached.source())
        assertTrue(cachedStatus is BaseStatus.Done)
        // 30 can only come from the first document, which shows the cache holds that start's
        // decoded config.
        assertEquals(30, cached.config.newUserMonetizationPercentage)

        // A document that does not decode: the mirror, asked with the bearer token.
        document("""{"hideTestLabels": "not a boolean"}""")
        mirror = """{"kochavaGUID": "mirror", "skipDornetia": true}"""
        val (mirrored, _) = start()
        // The mirror was asked with the token from RemoteConfig as a bearer Authorization header.
        assertEquals("Bearer tok", authorization)
        assertEquals("cloudflare", mirrored.source())
        assertEquals("mirror", mirrored.kochavaGuid)
        // skipDornetia true in the mirror's document turns isUsingDornetia off.
        assertFalse(mirrored.isUsingDornetia())

        // Another document: the cache is not its own, so the offline defaults and an error.
        mirror = null
        // documentId "other" has no file and gets 404 from the mirror, and the cache left under
        // "doc" is not used for it.
        val (defaults, status) = start("other")
        assertEquals("none", defaults.source())
        assertTrue(status is BaseStatus.Error)
        assertNull(defaults.kochavaGuid)
        // With nothing loaded, kochavaGuid stays null and isUsingDornetia is true.
        assertTrue(defaults.isUsingDornetia())
    }

    @Test
    fun seedsAreKeptAndThePercentagesSplitEachCohort() {
        // Both cohorts use 50, so a kept seed of 50 or 51 falls on either side of the split.
        document("""{"oldUsersDate": "2020-06-01", "oldUserMonetizationPercentage": 50, "newUserMonetizationPercentage": 50}""")
        val first = start().first.monetizationDebugSnapshot(context)
        // getInt's default of 0 applies only if no seed was kept, so equality shows the first
        // start stored the seeds it reports.
        assertEquals(first.oldUserSeed, prefs.getInt("oldUserSeedAssigned_prefs_key", 0))
        assertEquals(first.newUserSeed, prefs.getInt("newUserSeedAssigned_prefs_key", 0))

        // The next start reads the kept seeds: seed 50 is inside 50%, seed 51 outside.
        prefs.edit().putInt("oldUserSeedAssigned_prefs_key", 50).putInt("newUserSeedAssigned_prefs_key", 51).commit()
        val next = start().first
        assertTrue(next.shouldMonetizeUser(oldUser = true))
        // Seed 50 monetizes at 50% and seed 51 does not, so a seed equal to the percentage counts
        // as inside.
        assertFalse(next.shouldMonetizeUser(oldUser = false))
        // The next start parses the oldUsersDate from the document into the Date returned by
        // getOldUsersInstallDate.
        assertEquals(Date(1590969600000L), next.getOldUsersInstallDate())
    }
}
