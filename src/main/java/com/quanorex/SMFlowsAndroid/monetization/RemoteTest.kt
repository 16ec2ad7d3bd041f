/*
 * Models a named test with a current and default value; factories build tests whose value equals
 * their default, or copy one with a saved value.
 */
package com.quanorex.SMFlowsAndroid.monetization

data class RemoteTest(
    val name: String,
    val value: String,
    val defaultValue: String,
) {
    companion object {
        /**
         * Keeps name and default, replacing only the current value with the saved one.
         */
        fun fromSaved(test: RemoteTest, savedValue: String): RemoteTest {
            return RemoteTest(
                name = test.name,
                value = savedValue,
                defaultValue = test.defaultValue,
            )
        }

        /**
         * Value starts at the default.
         */
        fun newTest(name: String, defaultValue: String): RemoteTest {
            return RemoteTest(
                name = name,
                value = defaultValue,
                defaultValue = defaultValue,
            )
        }

        /**
         * Same three tests the single-test factories below build, returned as a mutable list.
         */
        fun newArrayListForInit(): ArrayList<RemoteTest> {
            return arrayListOf(
                newTest("isAppFree", "no"),
                newTest("forceRestore", "no"),
                newTest("paywallMethod", "dornetia"),
            )
        }

        fun forceRestore(): RemoteTest {
            return newTest("forceRestore", "no")
        }

        fun appIsFree(): RemoteTest {
            return newTest("isAppFree", "no")
        }

        fun paywallMethod(): RemoteTest {
            return newTest("paywallMethod", "dornetia")
        }
    }
}
