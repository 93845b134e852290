/*
 * Bundles one customer with one card in a single serializable object; both fields are required
 * when decoding.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable data class LookupOut(
    val customer: CustomerOut,
    val card: CardOut
)
