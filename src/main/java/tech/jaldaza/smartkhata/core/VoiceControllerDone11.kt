package tech.jaldaza.smartkhata.core

/** Completion callback; does nothing. */
internal suspend fun VoiceController.done() {
}
