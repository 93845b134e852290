/*
 * Computes the least-squares rotation, uniform scale and translation that carry five source
 * landmarks onto the fixed DST layout, working in centred coordinates and double precision before
 * returning floats.
 */
package tech.jaldaza.smartkhata.face

/**
 * Canonical 5-point face alignment: the similarity transform that maps five
 * face landmarks onto a fixed reference layout.
 */
object FaceAlign {
    /** Reference 5-point landmark layout. */
    private val DST = floatArrayOf(
        38.2946f, 51.6963f,
        73.5318f, 51.5014f,
        56.0252f, 71.7366f,
        41.5493f, 92.3655f,
        70.7299f, 92.2041f
    )

    /**
     * Estimate the 2x3 similarity transform mapping SRC keypoints to DST,
     * as a 6-element float array, row-major: `[a, b, tx, c, d, ty]`.
     * Null when the input is not five points or is degenerate.
     */
    fun similarity(src: FloatArray): FloatArray? {
        val n = src.size / 2
        // Requires exactly ten floats, an x then a y for each of the five points.
        if (n != 5 || src.size != DST.size) return null

        // Source / target centroids.
        var sCx = 0.0; var sCy = 0.0; var dCx = 0.0; var dCy = 0.0
        for (i in 0 until n) {
            sCx += src[i * 2]; sCy += src[i * 2 + 1]
            dCx += DST[i * 2]; dCy += DST[i * 2 + 1]
        }
        // Centring both point sets lets rotation and scale be solved without translation, which is
        // recovered last.
        sCx /= n; sCy /= n; dCx /= n; dCy /= n

        // Cross-covariance terms for the optimal rotation+scale.
        var srcDst = 0.0; var srcSign = 0.0; var srcNorm = 0.0
        for (i in 0 until n) {
            val sx = src[i * 2] - sCx
            val sy = src[i * 2 + 1] - sCy
            val dx = DST[i * 2] - dCx
            val dy = DST[i * 2 + 1] - dCy
            // srcDst sums the dot products and srcSign the cross products of the centred pairs;
            // together they fix the best rotation angle, while srcNorm measures the source spread.
            srcDst += sx * dx + sy * dy
            srcSign += sx * dy - sy * dx
            srcNorm += sx * sx + sy * sy
        }
        // A near-zero spread means the source points all but coincide.
        if (srcNorm < 1e-3) return null

        val norm = Math.hypot(srcDst, srcSign)
        if (norm < 1e-3) return null

        // a = scale * cos(theta), c = scale * sin(theta).
        val scale = norm / srcNorm
        val cosT = srcDst / norm
        val sinT = srcSign / norm
        val a = scale * cosT
        val b = -scale * sinT
        val c = scale * sinT
        val d = scale * cosT
        // The translation sends the source centroid exactly onto the target centroid.
        val tx = dCx - (a * sCx + b * sCy)
        val ty = dCy - (c * sCx + d * sCy)
        return floatArrayOf(a.toFloat(), b.toFloat(), tx.toFloat(), c.toFloat(), d.toFloat(), ty.toFloat())
    }
}
