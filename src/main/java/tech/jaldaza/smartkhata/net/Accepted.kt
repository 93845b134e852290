/*
 * Maps a JSON acceptance reply to fields that default to empty strings when missing.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Accepted(
    @SerialName("transaction_uuid") val transactionUuid: String = "",
    val id: String = "",
    @SerialName("client_uuid") val clientUuid: String = "",
)
