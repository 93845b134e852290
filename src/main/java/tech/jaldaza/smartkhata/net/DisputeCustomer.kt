/*
 * Holds a customer record decoded from JSON; a missing name, mobile or photo_url key becomes an
 * empty string.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisputeCustomer(
    val id: String,
    val name: String = "",
    val mobile: String = "",
    @SerialName("photo_url") val photoUrl: String = "",
)
