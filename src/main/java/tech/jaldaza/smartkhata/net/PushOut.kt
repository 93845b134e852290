/*
 * Holds a push response decoded by kotlinx.serialization: accepted customers and transactions,
 * rejections, warnings and Long balances keyed by string.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as empty collections.
 */
@Serializable
data class PushOut(
    @SerialName("accepted_customers") val acceptedCustomers: List<Accepted> = emptyList(),
    @SerialName("accepted_transactions") val acceptedTransactions: List<Accepted> = emptyList(),
    val rejected: List<Rejected> = emptyList(),
    val warnings: List<Warning> = emptyList(),
    val balances: Map<String, Long> = emptyMap(),
)
