/*
 * Fetches the customer's UPI details through the API client and keeps only the link, in Compose
 * state the UI can observe.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.data.CustomerEntity

// Loads the customer's UPI link from the API into the given state.
private suspend fun loadUpiLink(graph: Graph, entity: CustomerEntity, upiLink: MutableState<String?>) {
    // Needs a non-null serverId, which fetchUpi asserts.
    upiLink.value = graph.client.call { fetchUpi(this, entity) }.upiLink
}
