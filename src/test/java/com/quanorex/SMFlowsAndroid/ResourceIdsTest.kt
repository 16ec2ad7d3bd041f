/*
 * Walks every nested class of R by reflection. For each static field, it checks that the id
 * resolves to a resource type named like the class and an entry named like the field.
 */
package com.quanorex.SMFlowsAndroid

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun everyHandWrittenIdResolvesToTheResourceOfItsName() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, res.getResourceTypeName(id))
                // A dot in a resource name becomes an underscore in the field name, hence the
                // replace.
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
