/*
 * Loads the app's monetization config from the Firestore AppConfig document, falling back to a
 * Cloudflare backup and then a local cache, and keeps it in one shared instance. initConfig must
 * run first: it sets config, configSource, the stored remote tests and the application context,
 * then assigns or restores test choices and per-user seeds in the "monetization_shared"
 * preferences. The query methods (shouldMonetizeUser, isUsingDornetia, the review and date
 * helpers, the debug snapshot) read that state afterwards; before it they see a default AppConfig
 * and seeds of 0. resetForTesting reuses what initConfig stored, and the create and duplicate
 * helpers write AppConfig documents.
 */
package com.quanorex.SMFlowsAndroid.monetization

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.Firebase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.firestore
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus
import com.quanorex.SMFlowsAndroid.monetization.interfaces.InitCallbackInterface
import com.quanorex.SMFlowsAndroid.monetization.model.RemoteConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RemoteConfigUtility {

    companion object {
        /**
         * Mutable shared instance; getInstance returns whatever is stored here, so reassigning the
         * field replaces the instance for all later callers.
         */
        @JvmField var instance: RemoteConfigUtility = RemoteConfigUtility()
        fun getInstance() = instance

    }

    /**
     * Holds the last Firestore snapshot read by initConfig, including one for a missing document;
     * it is left unchanged when every Firestore attempt throws.
     */
    var originalConfigDoc: DocumentSnapshot? = null
        private set

    var config: AppConfig = AppConfig()
        private set

    /**
     * Seeds compared against the percentage thresholds in shouldMonetizeUser; they stay 0 until
     * assignOldAndNewUserSeeds or resetForTesting sets them.
     */
    private var oldUserSeed: Int = 0
    private var newUserSeed: Int = 0
    private var configSource: ConfigSource = ConfigSource.none

    private var storedRemoteTests: List<RemoteTest>? = null
    private var applicationContext: Context? = null
    /**
     * Raw field map from the Cloudflare or cache fallback; rawConfigData returns it only when the
     * Firestore snapshot gives no data.
     */
    private var fallbackDocData: Map<String, Any?>? = null

    suspend fun initConfig(context: Context, remoteConfig: RemoteConfig, callbackInterface: InitCallbackInterface) {

        // Kept so resetForTesting can reopen the preferences without being passed a Context; the
        // application context outlives any single screen.
        applicationContext = context.applicationContext
        storedRemoteTests = remoteConfig.remoteTests() // store for later use

        val backupSource = ConfigBackupSource(
            baseUrl = remoteConfig.configBackupBaseUrl(),
            token = remoteConfig.configBackupToken(),
        )
        // The same id keys the Firestore document, the Cloudflare fetch and the local cache entry.
        val documentId = remoteConfig.documentId()

        var success = false
        var finalError: String? = null

        // up to three Firestore attempts; failures fall back to Cloudflare and then the local cache
        for (attempt in 0..2) {
            try {
                // Only a thrown exception leads to another attempt; the catch waits 500 ms each
                // time, including after the third attempt, before the next try or the fallback.
                val snapshot = Firebase.firestore.collection("AppConfig").document(documentId).get().await()
                originalConfigDoc = snapshot
                LogUtility.log(this, "Read config doc -> ${snapshot.data}")

                // A missing document gives null here, as does a failed mapping; either case sets
                // an error code and breaks out without retrying, going straight to the fallbacks.
                val decodedConfig = if (snapshot.exists()) snapshot.toObject(AppConfig::class.java) else null
                if (decodedConfig != null) {
                    config = decodedConfig
                    configSource = ConfigSource.firestore
                    success = true
                    finalError = null
                    LogUtility.log(this, "Read config data -> ${config.readableString()}")
                    LogUtility.log(this, "Remote config OK (Attempt $attempt)")

                    // Stores the raw Firestore fields as JSON under documentId so loadCache can
                    // restore this config on a later launch when Firestore and Cloudflare both
                    // fail.
                    snapshot.data?.let { data ->
                        backupSource.saveCache(context, documentId, ConfigBackupSource.firestoreDataToJson(data))
                    }

                    break
                } else {
                    finalError = if (snapshot.exists()) {
                        "config_decode_failed"
                    } else {
                        "config_doc_missing"
                    }
                    LogUtility.error(this, "Remote config unusable ($finalError) for doc $documentId")
                    break
                }
            } catch (e: Exception) {
                LogUtility.error(this, "Error while reading remote config (Attempt $attempt)")
                e.printStackTrace()
                // Only the last exception message is kept; if every source fails it becomes the
                // Error reason, or "config_unavailable" when the message is null.
                finalError = e.message
                delay(500)
            }
        }

        if (!success) {
            // Cloudflare is tried before the local cache, and a successful fetch overwrites the
            // cache with its raw payload.
            val cloudflareConfig = backupSource.fetchFromCloudflare(documentId)
            if (cloudflareConfig != null) {
                config = cloudflareConfig.config
                fallbackDocData = cloudflareConfig.data
                configSource = ConfigSource.cloudflare
                success = true
                finalError = null
                backupSource.saveCache(context, documentId, cloudflareConfig.raw)
            } else {
                val cachedConfig = backupSource.loadCache(context, documentId)
                if (cachedConfig != null) {
                    config = cachedConfig.config
                    fallbackDocData = cachedConfig.data
                    configSource = ConfigSource.cache
                    success = true
                    finalError = null
                }
            }

            if (success) {
                LogUtility.log(this, "Config recovered from $configSource -> ${config.readableString()}")
            } else {
                LogUtility.error(this, "Config unavailable from Firestore, Cloudflare and cache")
            }
        }
        LogUtility.log(this, "Config -> $config")
        // Same preferences file that assignOldAndNewUserSeeds, resetForTesting and
        // monetizationDebugSnapshot use, so test choices and seeds persist across launches.
        val sharedPreferences = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)


        // read saved tests or set them for the first time
        if (sharedPreferences.contains("didAssign5b")) {
            // The "didAssign5b" flag marks that tests were assigned on an earlier launch, so saved
            // choices are reloaded rather than assigned anew; a different key name would send
            // every existing user through assignTests again.
            config.setUpTestsFromSaved(sharedPreferences, remoteConfig.remoteTests())
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder().name("ce_getting_saved_option").build()
            )
        } else {
            config.assignTests(sharedPreferences, remoteConfig.remoteTests())
            // apply writes asynchronously, so the flag is visible in memory at once but may reach
            // disk later.
            sharedPreferences.edit().putBoolean("didAssign5b", true).apply()
            AnalyticsUtils.instance.sendEventParams(
                AnalyticsEvent.Builder().name("ce_assigned_ok").build()
            )
        }

        // assigns old and new user seed for percentage monetization
        assignOldAndNewUserSeeds(sharedPreferences)

        // Runs after tests and seeds are set, so listeners can call shouldMonetizeUser and
        // readRemoteTestValue once notified; with every source failed, for example a missing
        // document, the status is Error("config_doc_missing").
        callbackInterface.remoteConfigDone(
            if (success) {
                BaseStatus.Done()
            } else {
                BaseStatus.Error(finalError ?: "config_unavailable")
            }
        )
    }

    /**
     * The "newAndOldSeedAssigned_prefs_key" flag, not the seed values, decides whether to draw;
     * seeds are drawn once and then reread, so a user stays on the same side of a percentage
     * threshold across launches.
     */
    fun assignOldAndNewUserSeeds(monetizationShared: SharedPreferences) {
        // if we don't have saved seeds, assign random numbers for percentage monetization
        if (!monetizationShared.contains("newAndOldSeedAssigned_prefs_key")) {

            oldUserSeed = randomSeed()
            newUserSeed = randomSeed()
            val editor = monetizationShared.edit()
            editor.putInt("oldUserSeedAssigned_prefs_key", oldUserSeed)
            editor.putInt("newUserSeedAssigned_prefs_key", newUserSeed)
            editor.putBoolean("newAndOldSeedAssigned_prefs_key", true)
            // commit writes synchronously on the calling thread, so the seeds are on disk before
            // initConfig continues.
            editor.commit()
        } else {
            // just read the saved seeds
            oldUserSeed = monetizationShared.getInt(
                "oldUserSeedAssigned_prefs_key",
                0
            ).coerceAtLeast(1)
            // As with the old seed, a stored value below 1, including the 0 default for a missing
            // key, is raised to 1, matching the lower end of randomSeed's range.
            newUserSeed = monetizationShared.getInt(
                "newUserSeedAssigned_prefs_key",
                0
            ).coerceAtLeast(1)
        }
    }

    private fun randomSeed(): Int {
        // Uniform over 1..100 inclusive; with a percentage of 30, seeds 1 to 30 monetize, so about
        // 30 percent of installs.
        return (1..100).random()
    }

    /**
     * Does nothing until initConfig has stored the context and tests. Clears and reassigns the
     * tests, then draws fresh seeds, committing the assignment flag and seeds to the preferences
     * that initConfig reads on the next launch.
     */
    fun resetForTesting() {
        val context = applicationContext ?: return
        val tests = storedRemoteTests ?: return
        val monetizationShared = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)

        config.assignedTests.clear()
        config.assignTests(monetizationShared, tests)
        
        val editor = monetizationShared.edit()
        editor.putBoolean("didAssign5b", true)
        editor.commit()
        
        oldUserSeed = randomSeed()
        newUserSeed = randomSeed()
        
        val seedEditor = monetizationShared.edit()
        seedEditor.putInt("oldUserSeedAssigned_prefs_key", oldUserSeed)
        seedEditor.putInt("newUserSeedAssigned_prefs_key", newUserSeed)
        seedEditor.putBoolean("newAndOldSeedAssigned_prefs_key", true)
        seedEditor.commit()
    }

    fun shouldShowReview(): Boolean {
        // A missing ratings config or leaveReviewMultiple yields -1, so only a positive multiple
        // turns reviews on; 0 counts as off.
        return (config.ratingsReviewsConfig?.leaveReviewMultiple ?: -1) > 0
    }

    fun reviewMultipleOn(): Int {
        // Returns -1 when unset, the same sentinel shouldShowReview checks.
        return config.ratingsReviewsConfig?.leaveReviewMultiple ?: -1
    }

    fun ratingsReviewsConfig(): RatingsReviewConfig? {
        return config.ratingsReviewsConfig
    }

    fun readRemoteTestValue(remoteTest: RemoteTest): RemoteTest? {
        // Looks up by name only, returning the saved assignment rather than the passed test's own
        // value; null when that name has no assignment.
        return config.readSavedTest(remoteTest.name)
    }

    fun hasOldUsersDate(): Boolean {
        return config.oldUsersDate != null
    }

    fun getOldUsersInstallDate(): Date? {
        // Null when oldUsersDate is unset or matches none of the formats parseIsoDate accepts.
        val dateString = config.oldUsersDate ?: return null
        return parseIsoDate(dateString)
    }

    /**
     * Parse ISO date strings like "2024-01-01T00:00:00Z", "2024-01-01", etc.
     */
    private fun parseIsoDate(value: String): Date? {
        // Tried in order and the first that parses wins, all read as UTC;
        // "2024-01-01T10:00:00+02:00" fails the literal 'Z' of the first pattern and matches the
        // second, while "2024-01-01" becomes midnight UTC through the last.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )
        for (fmt in formats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // A mismatch throws and the catch moves on; a null result also moves to the next
                // format.
                return sdf.parse(value) ?: continue
            } catch (_: Exception) {
                // try next
            }
        }
        return null
    }

    /**
     * A null percentage monetizes everyone in that group; otherwise the comparison is inclusive,
     * so with newUserMonetizationPercentage 25, seeds 1 to 25 give true and 26 to 100 false, and
     * once seeded, 0 monetizes nobody.
     */
    fun shouldMonetizeUser(oldUser: Boolean): Boolean {
        return if (oldUser) {
            val round = config.oldUserMonetizationPercentage
            if (round != null) { (oldUserSeed <= round) } else { true }
        } else {
            val round = config.newUserMonetizationPercentage
            if (round != null) { (newUserSeed <= round) } else { true }
        }

    }

    fun rawConfigData(): Map<String, Any?>? {
        // Prefers the Firestore snapshot's fields; a snapshot of a missing document has null data,
        // so the fallback map is returned instead.
        return originalConfigDoc?.data ?: fallbackDocData
    }

    val kochavaGuid: String? get() {
        return config.kochavaGUID
    }

    fun isUsingDornetia(): Boolean {
        // skipDornetia overrides every other setting.
        if (config.skipDornetia == true) {
            return false
        }

        // With no paywallMethod test configured, Dornetia is the default.
        if (config.monetization.paywallMethod == null) {
            return true
        }

        val method = readRemoteTestValue(RemoteTest.paywallMethod())?.value
        // Any saved value other than "inHouse", including none, selects Dornetia.
        return method == "dornetia" || method != "inHouse"
    }

    /**
     * Builds a diagnostic view of config, source, seeds and every known test; it reads the
     * preferences directly, so persistedValue shows what is on disk next to assignedValue from
     * memory.
     */
    fun monetizationDebugSnapshot(context: Context): MonetizationDebugSnapshot {
        val sharedPreferences = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)
        val monetizationTests = config.monetization.allTests()
        val configuredRemoteTests = storedRemoteTests ?: emptyList()
        // Insertion-ordered set: tests declared in the config first, then host-registered names
        // not yet listed, each name once.
        val allTestNames = linkedSetOf<String>().apply {
            monetizationTests.forEach { add(it.name) }
            configuredRemoteTests.forEach { add(it.name) }
        }
        val tests = allTestNames
            .map { testName ->
                val monetizationTest = monetizationTests.firstOrNull { it.name == testName }
                // defaultValue prefers a non-empty defaultType from the config, then the host's
                // defaultValue, and is "" when neither exists.
                MonetizationTestSnapshot(
                    name = testName,
                    source = when {
                        // The two built-in tests are labelled by their own fields only when those
                        // fields are set; any other config-declared test counts as an additional
                        // test, and a name only the host registered is "host only".
                        testName == "isAppFree" && config.monetization.isAppFree != null -> "monetization.isAppFree"
                        testName == "paywallMethod" && config.monetization.paywallMethod != null -> "monetization.paywallMethod"
                        monetizationTest != null -> "monetization.additionalTests"
                        else -> "host only"
                    },
                    declaredRemote = monetizationTest != null,
                    registeredByHost = configuredRemoteTests.any { it.name == testName },
                    assignedValue = config.readSavedTest(testName)?.value,
                    persistedValue = sharedPreferences.getString(testName, null),
                    defaultValue = monetizationTest?.defaultType?.takeIf { it.isNotEmpty() }
                        ?: configuredRemoteTests.firstOrNull { it.name == testName }?.defaultValue.orEmpty(),
                    remoteDefaultType = monetizationTest?.defaultType,
                    useDefault = monetizationTest?.useDefault ?: false,
                    variants = monetizationTest?.activeTypes ?: emptyList(),
                )
            }

        // The year uses the device's default calendar and time zone, so a date parsed as midnight
        // UTC on 1 January reports the previous year in zones west of UTC.
        val oldUsersYear = config.oldUsersDate?.let { dateString ->
            parseIsoDate(dateString)?.let { date ->
                val cal = Calendar.getInstance().apply { time = date }
                cal.get(Calendar.YEAR)
            }
        }

        return MonetizationDebugSnapshot(
            config.oldUsersDate,
            oldUsersYear,
            documentId = originalConfigDoc?.id,
            documentRead = originalConfigDoc?.exists() == true,
            configSource = configSource.name,
            tests = tests,
            assignmentPersisted = sharedPreferences.contains("didAssign5b"),
            assignmentKey = "didAssign5b",
            oldUserSeed = oldUserSeed,
            newUserSeed = newUserSeed,
            oldUserMonetizationPercentage = config.oldUserMonetizationPercentage,
            newUserMonetizationPercentage = config.newUserMonetizationPercentage,
            skipDornetia = config.skipDornetia,
            usingDornetia = isUsingDornetia(),
        )
    }

    // writes the given config to the AppConfig document with this id
    suspend fun createRemoteConfig(appConfig: AppConfig, id: String) {
        // set replaces the whole target document with appConfig; any failure is logged and not
        // rethrown, so callers cannot tell success from failure.
        try {
            val data = Firebase.firestore.collection("AppConfig").document(id).get().await()
            data.exists()
            Firebase.firestore.collection("AppConfig").document(id).set(appConfig).await()
        }catch (e: Exception) {
            LogUtility.error(this,"Error while creating NEW remoteConfig id:$id!!")
            e.printStackTrace()
        }
    }

    // copies the AppConfig document with id into a new document newId
    suspend fun duplicateRemoteConfig(id: String, newId: String) {
        try {
            // A missing source document maps to null and only logs an error; a decoded config is
            // handed to createRemoteConfig, which handles its own failures.
            val data = Firebase.firestore.collection("AppConfig").document(id).get().await()
            LogUtility.log(this,"Read oldConfig doc -> ${data?.data.toString()}")
            data!!.toObject(AppConfig::class.java)?.let {
                LogUtility.log(this,"RemoteConfig $id will be duplicated to $newId")
                createRemoteConfig(it, newId)
            }?: LogUtility.error(this,"Error while duplicating remoteConfig $id to $newId")
        }catch (e: Exception) {
            e.printStackTrace()
            LogUtility.error(this,"Error while duplicating remoteConfig $id to $newId")
        }
    }
}
