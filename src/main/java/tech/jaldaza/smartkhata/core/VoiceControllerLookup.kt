/*
 * Delegates a lookup step to the flow, passing no resync override.
 */
package tech.jaldaza.smartkhata.core

/** Resolves a lookup step through the flow, without a resync override. */
internal suspend fun VoiceController.runLookup(flow: VoiceFlow, step: VoiceFlow.Step.Lookup): List<VoiceFlow.Step> {
    return flow.onLookup(step.kind, step.arg, null)
}
