/*
 * Turns a raw luma plane into an 80-value descriptor of a centred square crop, with no model.
 * fromGray gathers cell means and half-block contrasts, center standardises them and unit scales
 * the result to length one, so cosine compares vectors directly and learn can blend a sample into
 * a stored vector and renormalise.
 */
package tech.jaldaza.smartkhata.face

import kotlin.math.sqrt

/**
 * A cheap, fully on-device face "embedding" — no ML model. It is a small spatial
 * descriptor of the luminance of a centred square crop of the frame:
 *
 *   • an 8x8 grid of averaged luminance cells
 *   • plus a 4x4 grid of coarse right-vs-left contrast cells
 *
 * Inputs are the raw Y (luma) plane of a frame; no bitmaps.
 */
object FaceEmbed {

    // 8x8 cells x 1 (mean lum) + 4x4 coarse contrasts = 80-dim vector.
    const val CELLS = 8
    /**
     * The 64 cell means come first, then the 16 contrast values, and fromGray fills them in that
     * order through one running index.
     */
    const val DIM   = CELLS * CELLS + 4 * 4

    /**
     * Build an embedding from a Y plane.
     * @param y        luma plane bytes
     * @param width    image width
     * @param height   image height
     * @param rowStride bytes per row (>= width)
     * @return L2-normalised FloatArray(DIM), or null if the crop is too small/invalid.
     */
    fun fromGray(
        y: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
    ): FloatArray? {
        // A 32-pixel short side still fails the side check below, because 32*2/5 is 12, so in
        // practice the short side must be at least 60.
        if (width < 32 || height < 32 || rowStride < width) return null
        // Use a centred square whose side is 40% of the shorter image side.
        val side = minOf(width, height) * 2 / 5
        if (side < 24) return null
        // Example: 640x480 gives side 192, left 224, top 144, and cells of 24x24 pixels.
        val l = (width - side) / 2
        val t = (height - side) / 2

        val cellW = side / CELLS
        val cellH = side / CELLS
        if (cellW < 1 || cellH < 1) return null

        val v = FloatArray(DIM)
        var i = 0

        // 1) 8x8 mean-luminance grid across the whole crop.
        for (gy in 0 until CELLS) {
            for (gx in 0 until CELLS) {
                var sum = 0L
                var n = 0
                val x0 = l + gx * cellW
                val y0 = t + gy * cellH
                for (yy in 0 until cellH) {
                    val row = (y0 + yy) * rowStride + x0
                    // Any cell row that would read past the buffer rejects the whole frame, unlike
                    // blockMean, which skips such rows.
                    if (row < 0 || row + cellW > y.size) return null
                    for (xx in 0 until cellW) {
                        sum += (y[row + xx].toInt() and 0xFF)
                        n++
                    }
                }
                v[i++] = if (n == 0) 0f else sum.toFloat() / n
            }
        }

        // 2) coarse right-vs-left contrast cells (4x4 = 16).
        val gridN = 4
        val gW = side / gridN
        val gH = side / gridN
        for (gy in 0 until gridN) {
            for (gx in 0 until gridN) {
                // Halves are gW/2 columns wide, so with gW 48 each is 24 wide, and an odd gW drops
                // its last column.
                val left = blockMean(y, rowStride, t + gy * gH, l + gx * gW, gW / 2, gH)
                val right = blockMean(y, rowStride, t + gy * gH, l + gx * gW + gW / 2, gW / 2, gH)
                v[i++] = (right - left)
            }
        }

        // Centring subtracts the vector's mean and divides by its standard deviation before unit
        // length is applied.
        return unit(center(v))
    }

    private fun blockMean(y: ByteArray, stride: Int, row0: Int, col0: Int, w: Int, h: Int): Float {
        if (w < 1 || h < 1) return 0f
        var sum = 0L
        var n = 0
        for (yy in 0 until h) {
            val row = (row0 + yy) * stride + col0
            if (row < 0 || row + w > y.size) continue
            for (xx in 0 until w) { sum += (y[row + xx].toInt() and 0xFF); n++ }
        }
        return if (n == 0) 0f else sum.toFloat() / n
    }

    /** Cosine similarity in [-1,1]; 0 for mismatched or empty vectors. */
    fun cosine(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        val d = sqrt(na) * sqrt(nb)
        // If either vector has zero length, the result is 0 rather than NaN.
        return if (d == 0.0) 0f else (dot / d).toFloat()
    }

    /**
     * Blend a new sample into an existing stored embedding (weighted blend, then renormalise).
     * @param rate how strongly the new sample moves the stored vector (0..1).
     */
    fun learn(stored: FloatArray, sample: FloatArray, rate: Float = 0.18f): FloatArray {
        // Mismatched sizes return the stored array unchanged.
        if (stored.size != sample.size) return stored
        // With the default rate 0.18, each value becomes 0.82 of the stored one plus 0.18 of the
        // sample.
        val out = FloatArray(stored.size) { i ->
            stored[i] * (1f - rate) + sample[i] * rate
        }
        return unit(out)
    }

    private fun center(v: FloatArray): FloatArray {
        var mean = 0.0
        for (x in v) mean += x
        mean /= v.size
        var variance = 0.0
        val out = FloatArray(v.size)
        for (i in v.indices) {
            val value = v[i] - mean
            out[i] = value.toFloat()
            variance += value * value
        }
        // The 1e-3 floor keeps a flat vector, whose variance is 0, from dividing by zero, so it
        // stays all zeros.
        val std = sqrt(variance / v.size).toFloat().coerceAtLeast(1e-3f)
        for (i in out.indices) out[i] /= std
        return out
    }

    fun unit(v: FloatArray): FloatArray {
        var n = 0.0
        for (x in v) n += x * x
        // The 1e-6 floor leaves an all-zero vector as zeros instead of NaN.
        val len = sqrt(n).toFloat().coerceAtLeast(1e-6f)
        return FloatArray(v.size) { i -> v[i] / len }
    }
}
