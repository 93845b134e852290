package tech.jaldaza.smartkhata.core

/** Switching the customer is a no-op here. */
internal suspend fun VoiceController.switchCustomer(next: VoiceFlow.Step.SwitchCustomer) {
}
