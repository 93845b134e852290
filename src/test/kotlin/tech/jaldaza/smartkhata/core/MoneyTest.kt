/*
 * Checks rupee rounding and formatting, overflow-free multiply-divide, keypad editing of an amount
 * string, and Indian digit grouping.
 */
package tech.jaldaza.smartkhata.core

import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyTest {
    @Test fun paiseRoundHalfAwayFromZeroAndFormat() {
        // 150 paise is 1.5 rupees, rounded to 2; the negative amount rounds to -2.
        assertEquals(2L, Money.paiseToRupees(150))
        assertEquals(-2L, Money.paiseToRupees(-150))
        assertEquals("12", Money.formatPaise(1200))
        assertEquals("12.55", Money.formatPaise(1255))
        assertEquals("-0.50", Money.formatPaise(-50))
    }

    @Test fun mulDivRoundsHalfUpWithoutOverflow() {
        assertEquals(8L, Money.mulDivRound(5, 3, 2))
        // Long.MAX_VALUE times 3 would overflow a Long, yet the result comes back exact.
        assertEquals(Long.MAX_VALUE, Money.mulDivRound(Long.MAX_VALUE, 3, 3))
    }

    @Test fun keypadKeys() {
        assertEquals("", Money.press("", '0'))
        assertEquals("10", Money.press("1", '0'))
        // Input stops at seven digits. A leading zero is ignored, backspace drops a digit, C
        // clears, and other keys change nothing.
        assertEquals("1234567", Money.press("1234567", '8'))
        assertEquals("12", Money.press("123", '⌫'))
        assertEquals("", Money.press("123", 'C'))
        assertEquals("123", Money.press("123", '+'))
    }

    @Test fun addTreatsJunkAsZeroAndCapsAtSevenDigits() {
        assertEquals("50", Money.add("", 50))
        // 9999990 plus 100 is capped at 9999999.
        assertEquals("9999999", Money.add("9999990", 100))
    }

    @Test fun formatUsesIndianGrouping() {
        assertEquals("₹999", Money.format(999))
        assertEquals("₹1,23,45,678", Money.format(12_345_678))
        assertEquals("-₹1,000", Money.format(-1000))
    }
}
