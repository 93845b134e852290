/*
 * Resolves a lookup step against the repository and feeds the outcome back into the voice flow.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.VoiceFlow

/**
 * Performs a read-only lookup and maps the typed result (null on failure)
 * back into the flow's next steps.
 */
private suspend fun voiceLookupStep(
    flow: VoiceFlow, graph: Graph, key: String, st: VoiceFlow.Step.Lookup
): List<VoiceFlow.Step> {
    val info = runCatching {
        // Only the "history" kind passes st.arg; any other kind asks for info by key alone, and
        // any throw yields null.
        if (st.kind == "history") graph.repo.voiceHistory(key, st.arg)
        else graph.repo.voiceInfo(key)
    }.getOrNull()
    return flow.onLookup(st.kind, st.arg, info)
}
