/*
 * Turns a CameraX frame into QR text by copying its luma plane into a packed array and trying a
 * shared QRCodeReader on the plain image, then the inverted one. The reader is reset after every
 * attempt, so no state carries into the next attempt or frame.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes a QR code from the luma plane of a camera frame with ZXing.
 */
internal class QrDecoder {

    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    /**
     * Copies the Y (luma) plane at full resolution, binarises it and decodes it.
     * Tries the plane as-is, then inverted, to catch QRs captured in negative.
     * Returns null if no QR was found; never takes ownership of
     * [proxy] — the caller closes it.
     */
    fun decode(proxy: ImageProxy): String? {
        val plane = proxy.planes.firstOrNull() ?: return null
        val width = proxy.width
        val height = proxy.height
        val rowStride = plane.rowStride
        // duplicate has its own position and limit, so the rewinding and seeking below leave the
        // proxy's buffer position untouched.
        val dup = plane.buffer.duplicate()
        dup.rewind()

        // Tightly-packed grayscale the size of the frame. When the row stride is
        // exactly the width copy the whole plane in one bulk get; otherwise walk
        // row-by-row to drop the stride padding.
        val luma = ByteArray(width * height)
        // Bulk path, e.g. width 640, rowStride 640 and at least 307200 bytes left; a stride of 704
        // takes the row loop instead.
        if (rowStride == width && dup.remaining() >= width * height) {
            dup.get(luma, 0, width * height)
        } else {
            for (row in 0 until height) {
                // Each row starts at row * rowStride; minOf caps the last row's read at the bytes
                // left.
                dup.position(row * rowStride)
                dup.get(luma, row * width, minOf(width, dup.remaining()))
            }
        }

        val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
        // Also try the inverted image for light-on-dark codes.
        for (candidate in listOf<LuminanceSource>(source, source.invert())) {
            try {
                val bitmap = BinaryBitmap(HybridBinarizer(candidate))
                // The first variant that decodes returns its text, and finally still resets the
                // reader first.
                return reader.decode(bitmap, hints).text
            } catch (_: ReaderException) {
                // no code in this variant; try the next one
            } finally {
                reader.reset() // clear reader state between attempts
            }
        }
        // Reached only when both variants threw ReaderException.
        return null
    }
}
