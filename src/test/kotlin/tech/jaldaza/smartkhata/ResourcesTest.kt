/*
 * Checks that the app's name string resolves under Robolectric, both its generated id and its
 * text.
 */
package tech.jaldaza.smartkhata

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun stringReadThroughTheFirstCommitsIdComesFromStringsXml() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // A fixed id: a change to the string resources can shift it and fail this check.
        assertEquals(0x7f0e0024, R.string.app_name)
        assertEquals("SmartKhata", ctx.getString(R.string.app_name))
    }
}
