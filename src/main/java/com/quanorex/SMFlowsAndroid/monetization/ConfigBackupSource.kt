/*
 * Fetches a config snapshot over HTTP from a mirror, parses it into a BackupConfig, and stores or
 * reloads a copy in the app's files directory. fetchFromCloudflare runs httpGet on the IO
 * dispatcher with a bearer secret, then builds the result through ConfigJson. saveCache wraps raw
 * config JSON in an envelope with the doc id and save time, and loadCache reads that envelope back
 * only when the doc id matches. Fetch failures are logged and reported through sendErrorEvent,
 * cache failures are only logged, and the public methods catch their exceptions instead of
 * throwing. The companion also converts Firestore data maps into JSON text.
 */
package com.quanorex.SMFlowsAndroid.monetization

import android.content.Context
import com.google.firebase.Timestamp
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsEvent
import com.quanorex.SMFlowsAndroid.analytics.AnalyticsUtils
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a backup AppConfig snapshot from a Cloudflare mirror (`<baseUrl>/<docId>.json`)
 * and keeps a copy of a fetched config on disk.
 *
 * Failure model: NON-FATAL. Any network/parse failure returns null, and
 * `sendErrorEvent` reports the failure to analytics.
 */
class ConfigBackupSource(
    private val baseUrl: String,
    private val token: String?,
) {

    /**
     * GET `<baseUrl>/<docId>.json`. Returns the backup, or null on any failure
     * (network, auth, missing doc, parse).
     */
    suspend fun fetchFromCloudflare(docId: String): BackupConfig? {
        // An empty token disables the Cloudflare fetch entirely.
        val secret = token ?: defaultReadToken()
        // The secret is the host-supplied token when it is non-null, otherwise the joined parts
        // from defaultReadToken; only an empty result stops here.
        if (secret.isEmpty()) {
            LogUtility.warning(this, "Config-backup token blanked by the host — skipping Cloudflare")
            return null
        }
        // httpGet blocks on the connection, so it runs on Dispatchers.IO; a null from it (non-200
        // or exception) ends the fetch, and httpGet has already reported the error.
        val raw = withContext(Dispatchers.IO) { httpGet("$baseUrl/$docId.json", secret) }
            ?: return null

        // The result keeps three views of one payload: the parsed config, the raw text exactly as
        // received, and the map form from ConfigJson.toMap.
        val backup = try {
            val json = JSONObject(raw)
            BackupConfig(ConfigJson.parse(json), raw, ConfigJson.toMap(json))
        } catch (e: Exception) {
            // Corrupt mirror payload: report it and give up.
            sendErrorEvent(0, e.localizedMessage ?: "parse_error", "Unparseable mirror payload: $e")
            LogUtility.error(
                this,
                "Cloudflare config payload unparseable for $docId"
            )
            e.printStackTrace()
            return null
        }

        // This event fires only after parsing succeeds, so it counts usable payloads rather than
        // every HTTP response.
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder().name("ce_configuration_from_cloudflare").build()
        )

        LogUtility.log(
            this,
            "☁️ Loaded config backup from Cloudflare for doc: $docId"
        )
        return backup
    }

    /**
     * One fixed file under filesDir, so each save overwrites the previous snapshot whatever its
     * doc id.
     */
    private fun cacheFile(context: Context): File =
        File(context.filesDir, "smflows_appconfig_backup.json")

    /**
     * Persist a fetched config (raw JSON) together with its doc id and save time.
     * Best-effort: a disk error is logged and swallowed.
     */
    fun saveCache(context: Context, docId: String, rawConfigJson: String) {
        try {
            // The config is nested as a JSON object, not a string; JSONObject(rawConfigJson)
            // throws on malformed input, so nothing is written and the existing file stays as it
            // was.
            val envelope = JSONObject()
                .put(KEY_DOC_ID, docId)
                .put(KEY_SAVED_AT, Date().time)
                .put(KEY_CONFIG, JSONObject(rawConfigJson))
            cacheFile(context).writeText(envelope.toString())
            LogUtility.log(this, "💾 AppConfig cached on disk for doc $docId")
        } catch (e: Exception) {
            LogUtility.error(this, "Could not cache AppConfig for doc $docId")
            e.printStackTrace()
        }
    }

    /**
     * Load the last cached config, if present and for the same config doc.
     * Returns null (never throws) when there is no cache, it is for another
     * doc, or it cannot be parsed.
     */
    fun loadCache(context: Context, docId: String): BackupConfig? {
        val file = cacheFile(context)
        if (!file.exists()) {
            LogUtility.warning(this, "No cached AppConfig on disk — booting on offline defaults")
            return null
        }
        // This event is sent whenever a file exists, before any check, while
        // ce_return_config_cache below is sent only after the doc id matches and the config
        // parses.
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder().name("ce_get_config_cache").build()
        )

        return try {
            val envelope = JSONObject(file.readText())
            val cachedDocId = envelope.optString(KEY_DOC_ID)
            // On a mismatch the file is left on disk, to be overwritten by the next save.
            if (cachedDocId != docId) {
                LogUtility.warning(
                    this,
                    "Cached AppConfig is for doc $cachedDocId, need $docId — ignoring it"
                )
                return null
            }
            // getJSONObject throws if the config key is missing or is not an object, which lands
            // in the catch and yields null.
            val json = envelope.getJSONObject(KEY_CONFIG)
            val parsed = ConfigJson.parse(json)
            AnalyticsUtils.getInstance().sendEventParams(
                AnalyticsEvent.Builder().name("ce_return_config_cache").build()
            )

            // Example: saved at 1,000,000 ms and now 1,045,500 ms gives ageMs 45,500, logged as
            // 45s because the integer division truncates. A missing savedAt defaults to 0, so the
            // age becomes the time since the epoch.
            val ageMs = Date().time - envelope.optLong(KEY_SAVED_AT, 0L)
            LogUtility.log(
                this,
                "📀 Loaded cached AppConfig for $docId (saved ${ageMs / 1000}s ago)"
            )
            // Unlike the fetch path, the raw text here is re-serialized from the parsed object, so
            // its formatting can differ from what the mirror sent.
            BackupConfig(parsed, json.toString(), ConfigJson.toMap(json))
        } catch (e: Exception) {
            LogUtility.error(this, "Cached AppConfig unreadable for doc $docId")
            e.printStackTrace()
            null
        }
    }

    private fun httpGet(url: String, secret: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            // Reading responseCode sends the request; connecting and reading are each limited to
            // TIMEOUT_MS, 4,000 ms.
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $secret")
                setRequestProperty("Accept", "application/json")
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            val code = connection.responseCode
            // Any status other than 200, including other 2xx codes such as 204, counts as a
            // failure and is reported with the status as its error code.
            if (code != HttpURLConnection.HTTP_OK) {
                sendErrorEvent(
                    code,
                    "http_$code",
                    "Cloudflare mirror responded $code"
                )
                LogUtility.error(
                    this,
                    "Cloudflare config GET failed: HTTP $code"
                )
                return null
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // Exceptions are reported with code 0, which keeps them apart from HTTP failures that
            // carry a real status.
            sendErrorEvent(0, e.localizedMessage ?: e.toString(), e.toString())
            LogUtility.error(
                this,
                "Cloudflare config GET threw: ${e.message}"
            )
            e.printStackTrace()
            null
        } finally {
            // finally also runs on the early return for non-200, so every opened connection is
            // disconnected.
            connection?.disconnect()
        }
    }

    /**
     * HTTP, exception and parse failures all share this event name; only the code, localized text
     * and description params tell them apart.
     */
    private fun sendErrorEvent(code: Int, localized: String, description: String) {
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder().name("ce_error_getting_configuration_cloudflare").params(
                mutableMapOf(
                    "cp_error_code" to code,
                    "cp_error_localized" to localized,
                    "cp_error" to description
                )
            ).build()
        )
    }

    companion object {
        private const val TIMEOUT_MS = 4000
        private const val KEY_CONFIG = "config"
        private const val KEY_DOC_ID = "docId"
        private const val KEY_SAVED_AT = "savedAt"

        /**
         * Convert Firestore document data into JSON text.
         *
         * Timestamps and dates become ISO-8601 UTC strings, and nested maps/lists
         * are walked recursively.
         */
        fun firestoreDataToJson(data: Map<String, Any?>): String =
            jsonValue(data).toString()

        /**
         * Nulls become JSONObject.NULL, time values become strings, map keys are stringified, and
         * any Iterable becomes an array; other values pass through for JSONObject to store, e.g.
         * mapOf("tags" to listOf("a", null)) becomes {"tags":["a",null]}.
         */
        private fun jsonValue(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Timestamp -> isoString(value.toDate())
            is Date -> isoString(value)
            is Map<*, *> -> JSONObject().apply {
                value.forEach { (key, item) -> put(key.toString(), jsonValue(item)) }
            }
            is Iterable<*> -> JSONArray().apply {
                value.forEach { put(jsonValue(it)) }
            }
            else -> value
        }

        /**
         * A new formatter is built per call because SimpleDateFormat is not thread-safe; pinning
         * UTC makes the literal Z suffix accurate, and milliseconds are dropped.
         */
        private fun isoString(date: Date): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(date)
        }

        /** Bearer token used when the host supplies none, stored in parts. */
        private fun defaultReadToken(): String = listOf(
            "TOKEN_PART_1", "TOKEN_PART_2",
            "TOKEN_PART_3", "TOKEN_PART_4"
        ).joinToString("")
    }
}
