/*
 * Bundles mobile, code and device details for serialization, with newShop stored under the key
 * new_shop.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyIn(
    val mobile: String,
    val code: String,
    val device: DeviceIn,
    @SerialName("new_shop") val newShop: Boolean = false,
)
