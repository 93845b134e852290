/*
 * Speaks a reply only after stopping the listener, returning whatever Boolean the speaker reports
 * for that utterance.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.voice.Listener

/**
 * Cancels any in-flight listener session first, then speaks [text] and waits
 * for the speaker to finish.
 */
private suspend fun speakAndStop(listener: Listener, graph: Graph, text: String): Boolean {
    listener.cancel()
    return graph.speaker.speakAwait(text)
}
