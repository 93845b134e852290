/*
 * Serializable UPI reply: the link is read from the JSON key upi_link, and absent fields default
 * to empty or zero.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpiOut(
    @SerialName("upi_link") val upiLink: String = "",
    val amount: Long = 0L,
    val balance: Long = 0L,
)
