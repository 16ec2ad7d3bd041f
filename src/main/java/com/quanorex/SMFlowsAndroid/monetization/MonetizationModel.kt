/*
 * Models monetization tests stored in Firestore, with two fixed slots and a list of extra tests.
 * allTests() flattens them into one list, and Builder assembles a model while asserting that extra
 * tests have unique, non-reserved names.
 */
package com.quanorex.SMFlowsAndroid.monetization

import com.google.firebase.firestore.PropertyName

data class MonetizationModel(
    @get:PropertyName("isAppFree")
    val isAppFree: LimitType? = null,
    val paywallMethod: LimitType? = null,
    val additionalTests: List<LimitType> = emptyList()
) {
    fun allTests(): List<LimitType> {
        // Null slots are dropped, and filled slots are copies renamed to the reserved names,
        // whatever name they were stored with; for example, both slots plus two extras give four
        // entries, fixed slots first.
        return listOfNotNull(
            isAppFree?.copy(name = NAME_IS_APP_FREE),
            paywallMethod?.copy(name = NAME_PAYWALL_METHOD)
        ) + additionalTests
    }

    class Builder(
        private var isAppFree: LimitType? = null,
        private var paywallMethod: LimitType? = null,
        private val additionalTests: ArrayList<LimitType> = arrayListOf()
    ) {
        fun isAppFree(test: LimitType): Builder = apply { isAppFree = test }

        fun paywallMethod(test: LimitType): Builder = apply { paywallMethod = test }

        fun addAdditionalTest(test: LimitType): Builder {
            var found = false
            // A linear scan by name, so adding n tests costs O(n²).
            for (existing in additionalTests) {
                if (existing.name == test.name) {
                    found = true
                    break
                }
            }

            // Debug-only checks; release builds add the test regardless.
            assert(!found)
            assert(test.name != NAME_IS_APP_FREE && test.name != NAME_PAYWALL_METHOD)

            additionalTests.add(test)
            return this
        }

        fun build(): MonetizationModel = MonetizationModel(isAppFree, paywallMethod, additionalTests)
    }

    companion object {
        private const val NAME_IS_APP_FREE = "isAppFree"
        private const val NAME_PAYWALL_METHOD = "paywallMethod"
    }
}
