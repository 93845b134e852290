/*
 * Sorts a trimmed scan into an SK1 QR payload, a card UID tagged with its scanner source, or null.
 */
package tech.jaldaza.smartkhata.core

sealed class CardInput {
    data class Qr(val payload: String) : CardInput()
    data class Rfid(val uid: String, val source: String) : CardInput()

    companion object {
        /** Classify a raw scan. QR (SK1) wins; otherwise treat it as a card/tag UID. Null = unrecognized. */
        fun from(raw: String, source: String): CardInput? {
            val t = raw.trim()
            // Checked first, so a valid SK1 string is never treated as a UID.
            if (CardQr.parse(t) != null) return Qr(t)
            val uid = Uid.normalize(t) ?: return null
            return Rfid(uid, source)
        }
    }
}
