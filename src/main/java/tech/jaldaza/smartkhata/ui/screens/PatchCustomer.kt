/*
 * Builds a CustomerPatch from n, m and limit l, passing it to repo.patchCustomer.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.CustomerPatch

private suspend fun patchCustomer(g: Graph, key: String, n: String, m: String, l: Long) {
    g.repo.patchCustomer(key, CustomerPatch(n, m, limit = l))
}
