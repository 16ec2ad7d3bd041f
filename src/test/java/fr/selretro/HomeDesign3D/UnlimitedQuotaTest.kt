package fr.selretro.HomeDesign3D

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped document with no quota on new projects (count -1): the campaign blocks, yet every tap goes through. */
@RunWith(RobolectricTestRunner::class)
class UnlimitedQuotaTest {
    companion object {
        @BeforeClass @JvmStatic
        fun document() = AppRun.useDocument {
            it.replace("\"new_project_limit\", \"enabled\": true, \"count\": 1", "\"new_project_limit\", \"enabled\": true, \"count\": -1")
        }
    }

    @Test
    fun anUnlimitedQuotaNeverOpensThePaywall() {
        AppRun.launch()
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        repeat(2) {
            assertFalse(SmFlowsBridge.placementWillBlock("new_project_limit"))
            assertTrue(SmFlowsBridge.placementTrigger("new_project_limit"))
        }
        AppRun.runFor(500)
        assertTrue(AppRun.top is SmFlowsSplashActivity)
    }
}
