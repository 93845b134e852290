/*
 * Holds one decoded dispute; only id is required, snake_case keys map to camelCase fields, and
 * absent fields default, with status becoming "open".
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisputeOut(
    val id: String,
    val note: String = "",
    val status: String = "open",
    @SerialName("resolution_note") val resolutionNote: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    val customer: DisputeCustomer? = null,
    val transaction: TxOut? = null,
)
