/*
 * Provides paise and whole-rupee arithmetic plus the text model of an entry keypad. The keypad
 * value is a digit string that press and add edit, kept to seven digits or at most 9,999,999, and
 * format renders amounts with Indian digit grouping.
 */
package tech.jaldaza.smartkhata.core

/**
 * Pure money + entry-keypad helpers (no Android deps).
 */
object Money {

    /** Whole rupees, rounded half away from zero. */
    fun paiseToRupees(p: Long): Long = if (p >= 0) (p + 50) / 100 else -((-p + 50) / 100)

    /** Human glyph-free rendering in paise: 1200 → "12", 1255 → "12.55". */
    fun formatPaise(p: Long): String =
        if (p % 100 == 0L) (p / 100).toString()
        else (if (p < 0 && p > -100) "-" else "") + "%d.%02d".format(p / 100, kotlin.math.abs(p % 100))

    /**
     * Exact `(a * b) / d` rounded half-up, via BigInteger so `a*b` can't
     * overflow Long.
     */
    fun mulDivRound(a: Long, b: Long, d: Long): Long {
        // The product is taken in BigInteger; BigDecimal division at scale 0 with HALF_UP rounds
        // halves away from zero, e.g. mulDivRound(5, 3, 2) is 7.5 → 8, and a d of zero throws
        // ArithmeticException.
        val prod = java.math.BigInteger.valueOf(a).multiply(java.math.BigInteger.valueOf(b))
        return java.math.BigDecimal(prod).divide(
            java.math.BigDecimal.valueOf(d), 0, java.math.RoundingMode.HALF_UP,
        ).toLong()
    }

    /** Press a key on the entry keypad: digits append (max 7), C clears, ⌫ backspaces. */
    fun press(current: String, key: Char): String = when {
        key == '⌫' -> current.dropLast(1)
        key == 'C' -> ""
        // A leading zero is ignored, so the entry never starts with 0; once seven digits are
        // present, further digits are dropped.
        key.isDigit() -> if (current.isEmpty() && key == '0') current
                         else if (current.length >= MAX_DIGITS) current else current + key
        else -> current
    }

    /** Add whole rupees to the running entry total. */
    fun add(current: String, plus: Long): String {
        val cur = current.toLongOrNull() ?: 0L
        // A non-numeric entry counts as 0, and the sum is capped at 9,999,999, the largest
        // seven-digit value.
        return (cur + plus).coerceAtMost(9_999_999L).toString()
    }

    const val MAX_DIGITS = 7

    /** Indian-grouping rupee formatting with a ₹ prefix. */
    fun format(amount: Long): String {
        val neg = amount < 0
        val s = kotlin.math.abs(amount).toString()
        val grouped = if (s.length <= 3) s else {
            val last3 = s.takeLast(3)
            var rest = s.dropLast(3)
            val parts = mutableListOf<String>()
            // Peels two digits at a time off the right of the leading part, e.g. 12345678 → last3
            // 678, rest 12345 → parts 1, 23, 45 → "1,23,45,678".
            while (rest.length > 2) { parts.add(0, rest.takeLast(2)); rest = rest.dropLast(2) }
            if (rest.isNotEmpty()) parts.add(0, rest)
            parts.joinToString(",") + "," + last3
        }
        return (if (neg) "-" else "") + "₹" + grouped
    }
}
