/*
 * Splits a dotted SK1 string into shop and card UUIDs plus a version. Any wrong field count,
 * prefix, number, empty signature or bad id gives null instead of an exception.
 */
package tech.jaldaza.smartkhata.core

import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID

/**
 * Parses the SK1 card QR payload.
 *   SK1.<shop_id b64url>.<card_id b64url>.<set_version>.<sig_b64url>
 * URL-safe base64, big-endian byte order for UUIDs. The signature is not verified here; it only has to be
 * present.
 */
object CardQr {
    data class Parsed(val shopId: UUID, val cardId: UUID, val version: Int, val raw: String)

    fun parse(payload: String?): Parsed? {
        val p = payload?.trim() ?: return null
        val f = p.split(".")
        if (f.size != 5 || f[0] != "SK1") return null
        return try {
            val v = f[3].toInt()
            if (f[4].isEmpty()) return null
            Parsed(uuid(f[1]), uuid(f[2]), v, p)
        } catch (e: Exception) {
            null
        }
    }

    private fun uuid(s: String): UUID {
        // Restores stripped padding: a 22-character id gets two '=' to make 24, which decodes to
        // 16 bytes.
        val pad = s + "=".repeat((4 - s.length % 4) % 4)
        val b = Base64.getUrlDecoder().decode(pad) // URL-safe decoder (no +// tolerated)
        require(b.size == 16)
        val bb = ByteBuffer.wrap(b)
        // The first eight bytes become the most significant long and the last eight the least, in
        // big-endian order.
        return UUID(bb.long, bb.long)
    }
}
