/*
 * Pairs a listen session's recognised alternatives with a ListenStatus; the companion builds an
 * empty NO_SPEECH result or derives OK versus NO_SPEECH from whether any alternative has non-blank
 * text.
 */
package tech.jaldaza.smartkhata.core

data class ListenResult(
    val alts: List<VoiceFlow.Heard>,
    val status: ListenStatus,
) {
    companion object {
        /** What an empty session looks like (no speech, no detail). */
        val silence = ListenResult(emptyList(), ListenStatus.NO_SPEECH)

        /** Speech came back: OK if any alternative is non-blank,
         *  NO_SPEECH if the recogniser "heard" only static. */
        fun ok(alts: List<VoiceFlow.Heard>) = ListenResult(
            alts,
            if (alts.any { it.text.isNotBlank() }) ListenStatus.OK else ListenStatus.NO_SPEECH,
        )
    }
}
