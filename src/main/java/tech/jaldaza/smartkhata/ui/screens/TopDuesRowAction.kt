/*
 * Acts as the click handler for a dues row: it launches a coroutine that maps the row's server
 * customer id to a local customer, then opens it by that customer's clientUuid.
 */
package tech.jaldaza.smartkhata.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.DueRow

class TopDuesRowAction(
    private val scope: CoroutineScope,
    private val g: Graph,
    private val r: DueRow,
    private val open: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Look up the local customer by its server id before navigating.
            val local = g.db.customers().byServerId(r.customer.id)
            // If the customer is not stored locally, nothing opens.
            if (local != null) open(local.clientUuid)
        }
    }
}
