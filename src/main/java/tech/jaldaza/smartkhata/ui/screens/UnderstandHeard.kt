/*
 * Turns heard utterances into flow steps by handing all the work to the supplied understandWithAi
 * function.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.VoiceController
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.data.CustomerEntity

/**
 * Passes the arguments through unchanged and in the same order, so the result is whatever
 * understandWithAi returns, including any exception it throws.
 */
private suspend fun understandHeard(
    flow: VoiceFlow,
    known: CustomerEntity?,
    graph: Graph,
    transcript: androidx.compose.runtime.snapshots.SnapshotStateList<VoiceController.Chat>,
    heard: List<VoiceFlow.Heard>,
    understandWithAi: suspend (
        VoiceFlow, CustomerEntity?, Graph, SnapshotStateList<VoiceController.Chat>, List<VoiceFlow.Heard>
    ) -> List<VoiceFlow.Step>
): List<VoiceFlow.Step> = understandWithAi(flow, known, graph, transcript, heard)
