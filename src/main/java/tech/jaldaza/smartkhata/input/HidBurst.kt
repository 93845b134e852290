/*
 * Collects timestamped keystrokes into a bounded buffer and, on Enter, returns the contents only
 * when they look like a fast scanner burst. Every Enter empties the buffer.
 */
package tech.jaldaza.smartkhata.input

/**
 * Pure HID-keyboard burst detector (scanners type fast, humans don't).
 * Accumulates chars; the buffer is dropped after an idle gap > maxGapMs,
 * and read out on Enter.
 */
class HidBurst(
    private val maxGapMs: Long = 60,
    private val minLen: Int = 4,
    private val maxLen: Int = 40,
) {
    private val buf = StringBuilder()
    private var lastAt = 0L

    fun char(c: Char, at: Long) {
        if (buf.isNotEmpty() && at - lastAt > maxGapMs) buf.clear()
        if (buf.length < maxLen) buf.append(c)
        lastAt = at
    }

    /** Returns the token if an Enter terminates a real burst, else null. */
    fun enter(at: Long): String? {
        val s = buf.toString()
        // With the defaults, five chars followed by Enter 150 ms later are returned, while a 200
        // ms wait exceeds the 180 ms limit and yields null.
        val ok = s.length >= minLen && (at - lastAt) <= maxGapMs * 3
        buf.clear()
        return if (ok) s else null
    }

    fun reset() = buf.clear()
}
