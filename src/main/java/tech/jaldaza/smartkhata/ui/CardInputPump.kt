/*
 * Routes live and pending card taps into one handler, starting a child collector before draining
 * the leftover tap.
 */
package tech.jaldaza.smartkhata.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.CardInput

/**
 * Collects card taps from [Graph.cards] and hands each one to [handle], then
 * drains any tap that was left pending before collection started.
 */
suspend fun CoroutineScope.pumpCardInputs(g: Graph, handle: suspend (CardInput) -> Unit) {
    // Runs in a child coroutine, so this function returns while collection keeps going in the
    // scope.
    launch { g.cards.events.collect { handle(it) } }
    // Let the collector above register before draining the pending tap.
    yield()
    g.cards.takePending()?.let { handle(it) }
}
