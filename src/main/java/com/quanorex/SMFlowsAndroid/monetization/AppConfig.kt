/*
 * Holds the app's remote configuration and decides which variant of each monetization test the
 * user gets, keeping those choices in SharedPreferences. assignTests picks a value for every test
 * in monetization.allTests() and saves it. setUpTestsFromSaved then reads each given remote test
 * back into the in-memory assignedTests list. enforceUseDefaultOverrides runs last and forces
 * tests that are marked useDefault. readSavedTest only sees results after one of these setup paths
 * has run. The nested Builder gathers server values and fills in any offline placement defaults
 * that the server did not supply.
 */
package com.quanorex.SMFlowsAndroid.monetization

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.Timestamp
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Properties that are part of the configuration go in the constructor. assignedTests is declared
 * in the body, so the data-class equals, hashCode, toString and copy leave it out.
 */
data class AppConfig(
    val monetization: MonetizationModel = MonetizationModel(),
    val ratingsReviewsConfig: RatingsReviewConfig? = null,
    val hideTestLabels: Boolean? = null,
    val oldUsersDate: String? = null,
    val oldUserMonetizationPercentage: Int? = null,
    val newUserMonetizationPercentage: Int? = null,
    val skipDornetia: Boolean? = null,
    val supportConfig: SupportConfig? = null,
    var remotePlacements: List<RemotePlacement> = RemotePlacement.offlineDefaultList(),
    var purchaseIdentifiers: List<String> = listOf(),
    val kochavaGUID: String? = null
) {
    /**
     * A runtime value loaded out of remote config
     */
    var assignedTests = arrayListOf<RemoteTest>()

    /**
     * Builds a multi-line summary for display, with fields joined by bullet characters; an empty
     * or null kochavaGUID is shown as "none".
     */
    fun readableString() : String {
        return "tests: ${monetization.allTests().map { it.name }}\n" +
                "oldUsersDate: $oldUsersDate \u2022 " +
                "oldMonetization% $oldUserMonetizationPercentage \u2022 " +
                "newMonetization% $newUserMonetizationPercentage \n" +
                "skipDornetia: $skipDornetia \u2022 hideTestLabels $hideTestLabels \u2022 " +
                "ratingsReview $ratingsReviewsConfig \n" +
                "remotePlacements: ${remotePlacements.map { it.name }}\n" +
                "kochavaGUID: ${if (kochavaGUID.isNullOrEmpty()) "none" else kochavaGUID}"
    }

    /**
     * Returns the first entry whose name matches, or null when no setup method has loaded that
     * name yet.
     */
    fun readSavedTest(name: String): RemoteTest? {
        return assignedTests.firstOrNull { it.name == name }
    }

    fun setUpTestsFromSaved(monetizationShared: SharedPreferences, remoteTests: List<RemoteTest>) {
        remoteTests.forEach {
            // A name with no saved entry falls back to the test's defaultValue, and the elvis
            // operator covers a null result.
            val value = monetizationShared.getString(it.name, it.defaultValue) ?: it.defaultValue
            // An entry from an earlier call is replaced, so readSavedTest gives the value just loaded.
            assignedTests.removeIf { saved -> saved.name == it.name }
            assignedTests.add(RemoteTest.fromSaved(it, value))
        }

        // Runs after loading so that useDefault tests win over whatever was saved.
        enforceUseDefaultOverrides(monetizationShared)
    }

    /**
     * Debug path that saves one test value synchronously and replaces only that test's in-memory
     * entry.
     */
    fun setUpTestsFromSavedDebug(context: Context, remoteTest: RemoteTest) {
        val monetizationShared = context.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE)
        monetizationShared?.let {
            val monetizationEditor = monetizationShared.edit()
            monetizationEditor.putString(remoteTest.name, remoteTest.value)
            monetizationEditor.commit()
            assignedTests.removeIf { it.name == remoteTest.name }
            assignedTests.add(RemoteTest.fromSaved(remoteTest, remoteTest.value))
        }
    }

    /**
     * Saves a freshly chosen value for every test on each call, so calling it again re-draws the
     * random variants before loading them.
     */
    fun assignTests(monetizationShared: SharedPreferences, remoteTests: List<RemoteTest>) {
        monetization.allTests().forEach {
            val monetizationEditor = monetizationShared.edit()
            // initSingleTest receives defaultType as its fallback, so a test whose random pick
            // comes back empty stores its defaultType. commit writes synchronously once per test.
            monetizationEditor.putString(it.name, initSingleTest(it, it.defaultType))
            monetizationEditor.commit()
        }

        setUpTestsFromSaved(monetizationShared, remoteTests)
    }

    private fun enforceUseDefaultOverrides(monetizationShared: SharedPreferences) {
        /**
         * Overwrite runtime (user defaults) value with what's explicitly defined
         */
        monetization.allTests().forEach {
            // Tests whose defaultType is empty are skipped and keep their saved value.
            if (it.useDefault && it.defaultType.isNotEmpty()) {
                assignedTests.removeIf { saved -> saved.name == it.name }
                // The forced entry uses defaultType as both its value and its default.
                assignedTests.add(RemoteTest.fromSaved(RemoteTest(it.name, it.defaultType, it.defaultType), it.defaultType))

                // Share with system
                val monetizationEditor = monetizationShared.edit()
                // Also saved, so a later load from preferences returns the same forced value.
                monetizationEditor.putString(it.name, it.defaultType)
                monetizationEditor.commit()
            }
        }
    }

    /**
     * Resolution order: a null type gives defaultValue. For a useDefault type, a non-empty
     * defaultType is used. Otherwise a non-empty weighted random pick is used, and an empty pick
     * gives defaultValue. For example, with useDefault false and a random pick of "", the result
     * is defaultValue.
     */
    private fun initSingleTest(type: LimitType?, defaultValue: String): String {
        return type?.let {
            if (type.useDefault) {
                if (type.defaultType != "") {
                    type.defaultType
                } else {
                    defaultValue
                }
            } else {
                val randomType = type.calculateRandomWeighted()
                if (randomType != "") {
                    randomType
                } else {
                    defaultValue
                }
            }
        } ?: defaultValue
    }

    /**
     * Collects values step by step before build creates the AppConfig. Every setter returns the
     * builder so calls can be chained.
     */
    class Builder(
        private var monetization: MonetizationModel? = null,
        private var ratingsReviewConfig: RatingsReviewConfig? = null,
        private var hideTestLabels: Boolean? = null,
        private var oldUsersDate: String? = null,
        private var oldUserMonetizationPercentage: Int? = null,
        private var newUserMonetizationPercentage: Int? = null,
        private var skipDornetia: Boolean? = null,
        private var remotePlacements: ArrayList<RemotePlacement> = arrayListOf(),
        private var purchaseIdentifiers: ArrayList<String> = arrayListOf(),
        private var kochavaGUID: String? = null
    ) {

        fun monetization(monetization: MonetizationModel) = apply { this.monetization = monetization }
        fun ratingsReviewConfig(config: RatingsReviewConfig) = apply { this.ratingsReviewConfig = config }
        fun hideTestLabels(hideTestLabels: Boolean) = apply { this.hideTestLabels = hideTestLabels }
        fun oldUsersDate(oldUsersDate: String?) = apply { this.oldUsersDate = oldUsersDate }
        /**
         * Formats the Timestamp as an ISO-8601 UTC string; for example, the epoch becomes
         * "1970-01-01T00:00:00Z". A null timestamp sets oldUsersDate to null.
         */
        fun oldUsersDate(timestamp: Timestamp?) = apply {
            val date = timestamp?.toDate()
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            this.oldUsersDate = date?.let { format.format(it) }
        }
        fun oldUsersDate(date: Date) = apply {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            this.oldUsersDate = format.format(date)
        }
        fun oldUserMonetizationPercentage(oldUserMonetizationPercentage: Int) = apply { this.oldUserMonetizationPercentage = oldUserMonetizationPercentage }
        fun newUserMonetizationPercentage(newUserMonetizationPercentage: Int) = apply { this.newUserMonetizationPercentage = newUserMonetizationPercentage }
        fun skipDornetia(skipDornetia: Boolean) = apply { this.skipDornetia = skipDornetia }
        /**
         * The first placement added under a name is kept; later placements with the same name are
         * ignored.
         */
        fun addRemotePlacement(placement: RemotePlacement) = apply {
            var foundName = false
            for (aRemotePlacement in this.remotePlacements) {
                if (aRemotePlacement.name == placement.name) {
                    foundName = true
                    break
                }
            }

            if (!foundName) remotePlacements.add(placement)
        }
        /**
         * Skips product ids that are already in the list.
         */
        fun addPurchaseIdentifier(productId: String) = apply {
            if (!this.purchaseIdentifiers.contains(productId)) {
                this.purchaseIdentifiers.add(productId)
            }
        }
        /**
         * Replaces the list with a copy, which drops any ids added earlier.
         */
        fun purchaseIdentifiers(productIds: List<String>) = apply {
            this.purchaseIdentifiers = ArrayList(productIds)
        }
        fun kochavaGUID(kochavaGUID: String?) = apply { this.kochavaGUID = kochavaGUID }

        /**
         * monetization must be set before calling build, because the !! throws a
         * NullPointerException when it is null. A missing oldUsersDate only logs a warning.
         * supportConfig is always null in the result.
         */
        fun build(): AppConfig {
            if (oldUsersDate == null) {
                LogUtility.warning(this@Builder, "No oldUsersDate set for AppConfig. Not required, building...")
            }

            /**
             * Add any offline defaults that are not assigned by the server
             */
            RemotePlacement.offlineDefaultList().forEach { offlinePlacement ->
                if (!remotePlacements.any { remotePlacement -> remotePlacement.name == offlinePlacement.name}) {
                    // Only names missing from the server list are added, so server placements take
                    // precedence over offline defaults. This also makes a repeated build call add
                    // no duplicates.
                    this@Builder.remotePlacements.add(offlinePlacement) // If not found, it's an offline default and should be included
                }
            }

            // The builder's own remotePlacements and purchaseIdentifiers lists are handed to the
            // new config, so adding to the builder afterwards changes that config's lists as well.
            return AppConfig(
                monetization!!, ratingsReviewConfig, hideTestLabels, oldUsersDate,
                oldUserMonetizationPercentage, newUserMonetizationPercentage, skipDornetia,
                null, remotePlacements, purchaseIdentifiers, kochavaGUID
            )
        }
    }
}
