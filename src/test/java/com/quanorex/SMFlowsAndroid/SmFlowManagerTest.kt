package com.quanorex.SMFlowsAndroid

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmFlowManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun initTakesCommaSeparatedProductIdsAndFallsBackToTheDefault() {
        val smf = SmFlowManager.instance
        smf.remoteConfig().configBackupToken("") // no document here: an empty token keeps the backup mirror off
        smf.init(app, "5.4.1_834", " weekly, ,yearly ")
        assertEquals(listOf("weekly", "yearly"), smf.nativeProductIds)
        assertEquals("weekly", smf.getNativeProductId())

        smf.init(app, "5.4.1_834", " , ")
        assertEquals(listOf("pro_subs"), smf.nativeProductIds)
    }
}
