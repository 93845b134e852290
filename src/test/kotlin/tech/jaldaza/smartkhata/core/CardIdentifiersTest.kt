/*
 * Checks how raw card reads become identifiers: Uid normalisation of hex and decimal text, the
 * dotted QR format, the Bluetooth line reader, the keyboard-burst timing filter, and CardInput's
 * choice between QR and RFID. The QR fixture is built from the two UUIDs, so parsed values can be
 * compared with them directly.
 */
package tech.jaldaza.smartkhata.core

import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tech.jaldaza.smartkhata.input.BtLine
import tech.jaldaza.smartkhata.input.HidBurst

class CardIdentifiersTest {
    private val shop = UUID.fromString("123e4567-e89b-12d3-a456-426614174000")
    private val card = UUID.fromString("00000000-0000-0001-ffff-ffffffffffff")

    /**
     * Writes the high and then the low 64 bits, big-endian, into 16 bytes, then encodes them as
     * unpadded URL-safe Base64. This is the form the QR parser reads for each UUID.
     */
    private fun b64(u: UUID) = Base64.getUrlEncoder().withoutPadding().encodeToString(
        ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array())

    private val qr = "SK1.${b64(shop)}.${b64(card)}.3.c2ln"

    @Test fun uidNormalizesHexAndDecimal() {
        assertEquals("04A1B2C3", Uid.normalize(" uid: 04:a1-b2 c3 "))
        assertEquals("04A1B2C3", Uid.normalize("0x04a1b2c3"))
        assertEquals("12345678", Uid.normalize("12345678"))
        // Nine digits are read as decimal: 123456789 is 0x75BCD15, padded to eight hex digits.
        // Likewise 2^40 gives 11 hex digits, padded to 12.
        assertEquals("075BCD15", Uid.normalize("123456789"))
        assertEquals("010000000000", Uid.normalize("1099511627776"))
        assertNull(Uid.normalize(java.math.BigInteger.ONE.shiftLeft(128).toString()))
        assertNull(Uid.normalize("ABC"))
        assertNull(Uid.normalize("04G1B2C3"))
        assertNull(Uid.normalize(null))
        assertEquals("04A1", Uid.fromBytes(byteArrayOf(4, 0xA1.toByte())))
    }

    @Test fun qrParsesAndRejectsMalformed() {
        assertEquals(CardQr.Parsed(shop, card, 3, qr), CardQr.parse(" $qr\n"))
        assertNull(CardQr.parse(qr.replace("SK1", "SK2")))
        assertNull(CardQr.parse(qr.substringBeforeLast('.')))
        assertNull(CardQr.parse(qr.replace(".3.", ".x.")))
        assertNull(CardQr.parse(qr.removeSuffix("c2ln")))
        assertNull(CardQr.parse(qr.replace(b64(card), "AAAA")))
    }

    @Test fun btLineNeedsUidPrefix() {
        assertEquals("04A1B2C3", BtLine.parse("uid:04a1b2c3\r\n\u0000\u0000"))
        assertNull(BtLine.parse("04A1B2C3"))
    }

    @Test fun hidBurstTakesOnlyFastScans() {
        val h = HidBurst()
        "04A1B".forEachIndexed { i, c -> h.char(c, 1000L + i * 10) }
        assertEquals("04A1B", h.enter(1190))
        "04A1B".forEachIndexed { i, c -> h.char(c, 2000L + i * 10) }
        // The same burst is rejected when Enter comes 201 ms after its last key, while the 150 ms
        // gap just above was accepted.
        assertNull(h.enter(2241))
        // The lone X, 100 ms before the next burst, is left out of the result.
        h.char('X', 3000)
        "04A1".forEachIndexed { i, c -> h.char(c, 3100L + i * 10) }
        assertEquals("04A1", h.enter(3140))
        "04A".forEachIndexed { i, c -> h.char(c, 4000L + i * 10) }
        // A three-character burst is rejected even at 10 ms spacing.
        assertNull(h.enter(4030))
    }

    @Test fun cardInputPrefersQrThenUid() {
        assertEquals(CardInput.Qr(qr), CardInput.from(" $qr ", "hid"))
        // The source tag passes through unchanged, and the uid is uppercased.
        assertEquals(CardInput.Rfid("04A1B2C3", "nfc"), CardInput.from("04a1b2c3", "nfc"))
        assertNull(CardInput.from("hello", "hid"))
    }
}
