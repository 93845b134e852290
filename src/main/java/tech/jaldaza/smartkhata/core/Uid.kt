/*
 * Turns a tag UID given as text or bytes into uppercase hex. normalize strips an optional UID:
 * prefix, whitespace, colons, dashes and 0x, reads all-digit strings of nine or more digits as
 * decimal below 2^128, and accepts only 4 to 32 hex digits; fromBytes writes two hex digits per
 * byte.
 */
package tech.jaldaza.smartkhata.core

import java.math.BigInteger
import java.util.Locale

object Uid {
    private val HEX = Regex("^[0-9A-F]{4,32}$")
    private val MAX: BigInteger = BigInteger.ONE.shiftLeft(128)

    /** Normalize a tag-reported UID to an uppercase hex string, or null. */
    fun normalize(raw: String?): String? {
        if (raw == null) return null
        var s = raw.trim()
        if (s.startsWith("UID:", ignoreCase = true)) s = s.substring(4)
        s = s.replace(Regex("[\\s:\\-]"), "")
        if (s.lowercase().startsWith("0x")) s = s.substring(2)
        if (s.isEmpty()) return null
        val allDigits = s.all { it.isDigit() }
        // Eight digits or fewer stay as hex text, so "12345678" is kept as is, while "123456789"
        // becomes 75BCD15, padded to 075BCD15.
        if (allDigits && s.length >= 9) {
            val n = BigInteger(s)
            if (n >= MAX) return null   // never truncate oversize digit UIDs
            val hex = n.toString(16).uppercase()
            // Realign to an even byte boundary, floor 8 hex (4-byte): short UIDs pad to
            // 4 bytes, longer ones to the next full byte.
            s = hex.padStart(if (hex.length > 8) ((hex.length + 1) / 2) * 2 else 8, '0')
        }
        s = s.uppercase()
        return if (HEX.matches(s)) s else null
    }

    fun fromBytes(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
