/*
 * Sends a one-field customer patch through the repository to switch the customer's app lock on or
 * off.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.net.CustomerPatch

// Patches the customer with only the toggled flag set.
private suspend fun patchCustomerEnabled(graph: Graph, entity: CustomerEntity, on: Boolean) {
    graph.repo.patchCustomer(entity.clientUuid, CustomerPatch(appLock = on))
}
