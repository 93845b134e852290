package tech.jaldaza.smartkhata.core

/** Completion callback for a flow step; does nothing. */
internal suspend fun VoiceController.stepDone() {
}
