/*
 * Registration request body: a registration token, shop and owner names, language and a nested
 * DeviceIn object, with multiword fields mapped to snake_case keys.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterIn(
    @SerialName("registration_token") val registrationToken: String,
    @SerialName("shop_name") val shopName: String,
    @SerialName("owner_name") val ownerName: String,
    val language: String,
    val device: DeviceIn,
)
