/*
 * Turns spoken ledger text into a name, amount and type by normalising, tokenising and scanning
 * tokens left to right. The current group, the closed total and an in-number flag collect number
 * words. flushNum commits them when another kind of token or the end of input arrives.
 */
package tech.jaldaza.smartkhata.core

/**
 * Offline voice command parser: splits a spoken command into a customer
 * name, an amount and a transaction type ("UDHAR" or "JAMA").
 *
 * Pure function — no Android/IO deps. STT may emit Bengali numerals (২৫০০),
 * which a literal digit check misses, hence [toAsciiDigits].
 *
 * Number words add into the current group; multipliers below 1000 scale the
 * current group, multipliers of 1000 and above close it into the running
 * total. Only the first resolved amount is kept, and the name is built from
 * the tokens seen before any amount or type word.
 */
class VoiceParser(
    private val udharWords: Set<String>,
    private val jamaWords: Set<String>,
    private val numberWords: Map<String, Long>,
    private val multiplierWords: Map<String, Long>,
    private val fillerWords: Set<String> = emptySet(),
) {
    data class Result(val name: String?, val amount: Long?, val type: String?)

    fun parse(input: String): Result {
        /**
         * Lowercasing first means the supplied word sets must hold lowercase entries to match.
         */
        val norm = toAsciiDigits(input.lowercase())
        // Punctuation, danda and rupee sign -> space.
        val clean = norm.replace(Regex("[,.!?।₹]"), " ")
        val tokens = clean.split(Regex("\\s+")).filter { it.isNotBlank() }

        var type: String? = null
        var bestAmount: Long? = null
        val nameParts = mutableListOf<String>()
        var total = 0L
        var group = 0L
        var inNum = false

        fun flushNum() {
            if (!inNum) return
            val v = total + group
            // Keep the FIRST resolved amount; later numbers don't overwrite it.
            if (bestAmount == null && v > 0L) { bestAmount = v }
            total = 0L; group = 0L; inNum = false
        }

        for (token in tokens) {
            val digitsOnly = token.filter { it.isDigit() }
            // A later type word replaces an earlier one, so the last type spoken wins.
            if (token in udharWords) { flushNum(); type = "UDHAR"; continue }
            if (token in jamaWords) { flushNum(); type = "JAMA"; continue }
            // Only all-digit tokens count here; a mix like 25rs falls through to the name branch.
            if (digitsOnly.isNotEmpty() && digitsOnly.length == token.length) {
                flushNum()
                // toLongOrNull gives null for a digit run too long for Long.
                if (bestAmount == null) bestAmount = digitsOnly.toLongOrNull()
                continue
            }
            when {
                token in numberWords -> { inNum = true; group += numberWords.getValue(token) }
                token in multiplierWords -> {
                    inNum = true
                    val m = multiplierWords.getValue(token)
                    // Example: words worth 5, 100 and 1000 give group 5, then 500, then
                    // total 500000 with group reset; a bare multiplier counts as one.
                    if (m >= 1000L) { total += (if (group == 0L) 1L else group) * m; group = 0L }
                    else { group = (if (group == 0L) 1L else group) * m }
                }
                // Filler words end a number group but never join the name.
                token in fillerWords -> flushNum()
                else -> {
                    flushNum()
                    // Only pre-command name accumulates.
                    if (bestAmount == null && type == null) nameParts.add(token)
                }
            }
        }
        /**
         * Commits a number that runs to the end of the input.
         */
        flushNum()

        val name = nameParts.joinToString(" ").trim().takeIf { it.isNotEmpty() }

        return Result(name, bestAmount, type)
    }

    companion object {
        /**
         * Shifts Devanagari (0x0966 to 0x096F) and Bengali (0x09E6 to 0x09EF) digits to the ASCII
         * digit at the same offset; other characters pass through.
         */
        fun toAsciiDigits(s: String): String =
            s.map { c ->
                when (c.code) { in 0x0966..0x096F -> '0' + (c.code - 0x0966); in 0x09E6..0x09EF -> '0' + (c.code - 0x09E6); else -> c }
            }.joinToString("")
    }
}
