/*
 * Serializable shop entry holding an id, name and role, with the id read from the shop_id key.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopChoice(
    @SerialName("shop_id") val shopId: String,
    val name: String,
    val role: String,
)
