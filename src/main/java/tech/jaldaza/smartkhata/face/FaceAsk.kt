/*
 * Turns a best-match score, its lead over the runner-up and a count of consecutive frames into one
 * of three calls. From that call it decides whether to open directly or ask first. streak keeps
 * that frame count per matched key, and afterListen maps the spoken reply to the next step.
 */
package tech.jaldaza.smartkhata.face

/**
 * Rules for acting on a face recognition result: open at once on a sure
 * match, ask for confirmation on a likely one.
 */
object FaceAsk {
    /** Score at or above which a match is likely. */
    const val SURE_SCORE = 0.75f
    /** … and the runner-up must trail by this much for a sure call. */
    const val SURE_GAP = 0.12f
    /** Frames in a row needed when a single frame is not enough. */
    const val STREAK = 2
    const val FAST_SCORE = 0.75f
    const val LEARN_SCORE = 0.8f

    /** Open at once: never while a name is being confirmed, and only on a
     *  sure call held for enough frames. */
    fun openNow(confirmName: Boolean, score: Float, gap: Float, frames: Int): Boolean =
        !confirmName && call(score, gap) == Call.OPEN && frames >= framesNeeded(score, gap)

    /**
     * Outside name confirmation only an ASK call held for STREAK frames asks, so a sure OPEN never
     * asks; for example, score 0.8 with gap 0.05 asks on the second frame.
     */
    fun askNow(confirmName: Boolean, score: Float, gap: Float, frames: Int): Boolean {
        val decided = call(score, gap)
        if (decided == Call.NONE) return false
        // While confirming a name, any likely match held long enough asks.
        if (confirmName) return frames >= framesNeeded(score, gap)
        return decided == Call.ASK && frames >= STREAK
    }

    /** The next step for what was heard in reply. */
    fun afterListen(hear: Hear): String = when (hear) {
        // Steps are returned as plain strings, and an empty reply keeps waiting.
        Hear.EMPTY -> "stay"
        Hear.YES -> "open"
        Hear.NO -> "look"
    }

    /** Same key extends the streak, another key restarts it at one, and no
     *  key clears it. */
    fun streak(prevKey: String, prevN: Int, key: String?): Pair<String, Int> =
        if (key.isNullOrBlank()) Pair("", 0) else Pair(key, if (key == prevKey) prevN + 1 else 1)

    /**
     * A sure call needs one frame; anything else needs two.
     */
    fun framesNeeded(score: Float, gap: Float): Int =
        if (score >= SURE_SCORE && gap >= SURE_GAP) 1 else STREAK
    /**
     * Example: score 0.8 opens with gap 0.2 and asks with gap 0.1, while score 0.74 is NONE
     * whatever the gap.
     */
    fun call(score: Float, gap: Float): Call = when {
        // High score and a clear lead over the runner-up.
        score >= SURE_SCORE && gap >= SURE_GAP -> Call.OPEN
        // High score but a close runner-up.
        score >= SURE_SCORE -> Call.ASK
        else -> Call.NONE
    }
    enum class Call {
        /** Sure match. */
        OPEN,
        /** Likely match; confirm first. */
        ASK,
        /** No match. */
        NONE,
    }
    /** What was heard in reply. */
    enum class Hear {
        YES,
        NO,
        EMPTY,
    }
}
