/*
 * Turns a config JSON object into an AppConfig by reading each block with small readers that
 * return null, an empty list or a fixed default when a key is missing. parse is the entry point.
 * It hands the monetization block to monetization, which calls limitType for each limit
 * sub-object, and both use objects to walk arrays. toMap, with anyValue, is a separate path that
 * turns a whole JSON tree into plain Kotlin maps and lists.
 */
package com.quanorex.SMFlowsAndroid.monetization

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the config JSON into the typed model using org.json. Optional keys use
 * `optString`-empty / `has`-null sentinels so optional fields stay null when absent.
 */
internal object ConfigJson {

    fun parse(json: JSONObject): AppConfig {
        // A missing or non-object monetization block gives a default MonetizationModel, whereas
        // missing ratings or support blocks leave those fields null.
        val monetization = json.optJSONObject("monetization")?.let { monetization(it) } ?: MonetizationModel()

        val ratings = json.optJSONObject("ratingsReviewsConfig")?.let {
            RatingsReviewConfig(
                reviewMethod = stringOrNull(it, "reviewMethod"),
                leaveReviewMultiple = intOrNull(it, "leaveReviewMultiple"),
                ratingMultiple = intOrNull(it, "ratingMultiple"),
                activePlacements = stringList(it, "activePlacements"),
                resetReviewAfterDays = intOrNull(it, "resetReviewAfterDays"),
            )
        }

        val hideTestLabels = boolOrNull(json, "hideTestLabels")
        val oldUsersDate = stringOrNull(json, "oldUsersDate")
        val oldUserMonetizationPercentage = intOrNull(json, "oldUserMonetizationPercentage")
        val newUserMonetizationPercentage = intOrNull(json, "newUserMonetizationPercentage")
        val skipDornetia = boolOrNull(json, "skipDornetia")

        val supportConfig = json.optJSONObject("supportConfig")?.let {
            SupportConfig(
                zendeskAppName = stringOrNull(it, "zendeskAppName"),
                zendeskEnabled = boolOrNull(it, "zendeskEnabled"),
            )
        }

        // The offline default list is used only when the key is missing or not an array; an empty
        // array yields an empty list. Non-object entries are dropped, and a missing count becomes
        // -1.
        val remotePlacements = json.optJSONArray("remotePlacements")?.let { arr ->
            objects(arr).map {
                RemotePlacement(
                    name = it.optString("name", ""),
                    enabled = it.optBoolean("enabled", false),
                    count = intOrNull(it, "count") ?: -1,
                )
            }
        } ?: RemotePlacement.offlineDefaultList()

        return AppConfig(
            monetization = monetization,
            ratingsReviewsConfig = ratings,
            hideTestLabels = hideTestLabels,
            oldUsersDate = oldUsersDate,
            oldUserMonetizationPercentage = oldUserMonetizationPercentage,
            newUserMonetizationPercentage = newUserMonetizationPercentage,
            skipDornetia = skipDornetia,
            supportConfig = supportConfig,
            remotePlacements = remotePlacements,
            purchaseIdentifiers = stringList(json, "purchaseIdentifiers"),
            kochavaGUID = stringOrNull(json, "kochavaGUID"),
        )
    }

    private fun monetization(json: JSONObject): MonetizationModel {
        return MonetizationModel(
            isAppFree = json.optJSONObject("isAppFree")?.let { limitType(it) },
            paywallMethod = json.optJSONObject("paywallMethod")?.let { limitType(it) },
            additionalTests = json.optJSONArray("additionalTests")?.let { arr -> objects(arr).map { limitType(it) } }.orEmpty(),
        )
    }

    /**
     * A missing prob becomes -1, which calculateRandomWeighted in LimitType reads as a uniform
     * pick when it is on the first segment.
     */
    private fun limitType(json: JSONObject): LimitType {
        return LimitType(
            name = json.optString("name", ""),
            defaultType = json.optString("defaultType", ""),
            useDefault = json.optBoolean("useDefault", false),
            activeTypes = json.optJSONArray("activeTypes")?.let { arr ->
                objects(arr).map { ActiveTypeModel(name = it.optString("name", ""), prob = intOrNull(it, "prob") ?: -1) }
            }.orEmpty(),
        )
    }

    /**
     * Convert a whole JSONObject to plain maps, lists and values, with JSON nulls
     * turned into null.
     */
    fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { anyValue(json.get(it)) }

    /**
     * Recurses through nested objects and arrays, so {"a":[null,{"b":1}]} becomes a to [null,
     * {b=1}].
     */
    private fun anyValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { anyValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { anyValue(value.get(it)) }
        else -> value
    }

    // --- optional readers (absent, null or empty values read as null) ---

    private fun stringOrNull(json: JSONObject, key: String): String? =
        if (!json.has(key) || json.isNull(key)) null else json.optString(key).takeIf { it.isNotEmpty() }

    /**
     * Because optInt falls back to 0, a present but non-numeric value such as "count": "abc" reads
     * as 0, not null. A remote placement then gets count 0 rather than -1.
     */
    private fun intOrNull(json: JSONObject, key: String): Int? =
        if (!json.has(key) || json.isNull(key)) null else json.optInt(key)

    /**
     * A present value that is neither a boolean nor a "true"/"false" string reads as false, not
     * null.
     */
    private fun boolOrNull(json: JSONObject, key: String): Boolean? =
        if (!json.has(key) || json.isNull(key)) null else json.optBoolean(key)

    /**
     * Empty strings are filtered out, so ["a",""] gives ["a"]. A missing or non-array key gives an
     * empty list.
     */
    private fun stringList(json: JSONObject, key: String): List<String> =
        json.optJSONArray(key)?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() } }.orEmpty()

    /**
     * Indices holding anything other than a JSON object are skipped, so the result can be shorter
     * than the array.
     */
    private fun objects(arr: JSONArray): List<JSONObject> =
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}
