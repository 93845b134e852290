/*
 * Pairs a warning text with its transaction UUID; absent JSON keys decode to empty strings.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Warning(
    @SerialName("transaction_uuid") val transactionUuid: String = "",
    val warning: String = "",
)
