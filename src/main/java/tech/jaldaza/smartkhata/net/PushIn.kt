/*
 * Bundles customer and transaction lists into one serializable push request body.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class PushIn(
    val customers: List<PushCustomer>,
    val transactions: List<PushTx>,
)
