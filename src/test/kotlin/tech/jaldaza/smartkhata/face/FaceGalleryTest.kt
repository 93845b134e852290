package tech.jaldaza.smartkhata.face

import androidx.test.core.app.ApplicationProvider
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceGalleryTest {
    @Test
    fun nearTieBetweenTwoCustomersAsksInsteadOfOpening() {
        val gallery = FaceGallery(ApplicationProvider.getApplicationContext())
        val r = Random(1)
        val a = FloatArray(FaceEmbed.DIM) { r.nextGaussian().toFloat() }
        val b = FloatArray(FaceEmbed.DIM) { a[it] + 0.05f * r.nextGaussian().toFloat() }
        gallery.enrollAll("k1", "Ram", listOf(a))
        gallery.enrollAll("k2", "Shyam", listOf(b))
        val hit = gallery.peek(a)!!
        assertEquals("k1", hit.customerKey)
        assertEquals(FaceAsk.Call.ASK, FaceAsk.call(hit.score, hit.gap))
    }
}
