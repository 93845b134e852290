/*
 * Request body carrying a refresh token, encoded under the JSON key refresh_token.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshIn(
    @SerialName("refresh_token") val refreshToken: String,
)
