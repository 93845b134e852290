/*
 * Serializable row pairing a customer with a balance and two optional day counts.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DueRow(
    val customer: CustomerOut,
    val balance: Long,
    @SerialName("days_since_payment")
    val daysSincePayment: Int? = null,
    @SerialName("days_since_last_payment")
    val daysSinceLastPayment: Int? = null,
)
