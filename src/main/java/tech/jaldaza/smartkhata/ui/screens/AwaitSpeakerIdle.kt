/*
 * Lets a caller suspend until the shared speaker reports it is idle.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph

// Suspends until the speaker has finished talking.
internal class AwaitSpeakerIdle(private val g: Graph) {
    suspend operator fun invoke() {
        g.speaker.awaitIdle()
    }
}
