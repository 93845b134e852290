/*
 * Decides whether recognized speech is only an app prompt heard back, by comparing its words with
 * each prompt's words after both pass through VoiceCommands.norm; filter applies that test to each
 * alternative and keeps those that are not echoes.
 */
package tech.jaldaza.smartkhata.core

import kotlin.math.ceil

/**
 * Drops recognized speech that is only the app's own spoken prompt
 * picked up again by the mic.
 */
object EchoFilter {

    private fun words(s: String): List<String> =
        VoiceCommands.norm(s).split(' ').filter { it.isNotBlank() }

    /**
     * True if [heard] looks like an echo of one of [prompts]:
     *  - an empty utterance counts as echo;
     *  - fewer than three words can't be judged and are kept;
     *  - anything [ItemParser.typeIn] recognizes is kept as real speech;
     *  - otherwise at least 75% of the heard words must appear in a single
     *    prompt, and the distinct heard words must cover [cover] of that
     *    prompt's words (and at least three of them).
     */
    fun isEcho(heard: String, prompts: Collection<String>, cover: Double = 0.4): Boolean {
        val h = words(heard)
        if (h.isEmpty()) return true
        if (h.size < 3) return false
        if (ItemParser.typeIn(heard) != null) return false
        // Distinct words, so repeating one prompt word cannot by itself meet the coverage test.
        val hd = h.toSet()
        return prompts.any { prompt ->
            val pd = words(prompt).toSet()
            // With 4 heard words, at least 3 must appear in the prompt; a 10-word prompt then
            // needs max(3, 4) = 4 distinct matches, so all four must be distinct and present.
            pd.isNotEmpty() &&
                h.count { it in pd } >= ceil(h.size * 0.75) &&
                hd.count { it in pd } >= maxOf(3, ceil(pd.size * cover).toInt())
        }
    }

    /** Drops the echoed alternatives (by the text each one is judged on). */
    fun <T> filter(
        alts: List<T>,
        text: (T) -> String,
        prompts: Collection<String>,
        cover: Double = 0.4
    ): List<T> = alts.filter { !isEcho(text(it), prompts, cover) }
}
