/*
 * Holds a document id, a list of remote tests and backup-config settings, exposed through
 * read-only accessor functions. Instances come from the nested Builder, whose chainable setters
 * change its fields and return the same builder; build() passes the current values into a new
 * RemoteConfig.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

import com.quanorex.SMFlowsAndroid.monetization.RemoteTest

class RemoteConfig(
    private val documentId: String,
    private val remoteTests: List<RemoteTest>,
    private val configBackupBaseUrl: String = "https://justabackupdomain.com",
    private val configBackupToken: String? = null
) {

    fun documentId() = documentId
    fun remoteTests() = remoteTests
    fun configBackupBaseUrl() = configBackupBaseUrl
    fun configBackupToken() = configBackupToken

    /**
     * Defaults: empty documentId, no token, and the same backup base URL as RemoteConfig's own
     * default.
     */
    class Builder(
        private var documentId: String = "",
        private val remoteTests: ArrayList<RemoteTest> = RemoteTest.newArrayListForInit(),
        private var configBackupBaseUrl: String = "https://justabackupdomain.com",
        private var configBackupToken: String? = null,
    ) {

        fun documentId(id: String): Builder {
            this.documentId = id
            return this
        }
        fun configBackupToken(token: String?): Builder {
            this.configBackupToken = token
            return this
        }

        fun configBackupBaseUrl(url: String): Builder {
            this.configBackupBaseUrl = url
            return this
        }

        /**
         * Appends without checking for duplicates; build() hands over this same list, so tests
         * added after build() also appear in configs already built.
         */
        fun remoteTest(test: RemoteTest): Builder {
            if (test.name == "isAppFree") {
            }
            if (test.name == "forceRestore") {
            }
            remoteTests.add(test)
            return this
        }

        /**
         * Builds the [RemoteConfig] object from the [Builder].
         */
        fun build(): RemoteConfig {
            return RemoteConfig(
                documentId = documentId,
                remoteTests = remoteTests,
                configBackupBaseUrl = configBackupBaseUrl,
                configBackupToken = configBackupToken
            )
        }
    }
}
