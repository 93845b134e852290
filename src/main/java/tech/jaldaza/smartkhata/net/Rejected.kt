/*
 * Holds a JSON record of two optional UUIDs and an error string; absent keys decode as null or
 * empty.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Rejected(
    @SerialName("transaction_uuid") val transactionUuid: String? = null,
    @SerialName("client_uuid") val clientUuid: String? = null,
    val error: String = "",
)
