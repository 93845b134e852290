/*
 * Holds the JSON reply to an OTP request; SerialName maps snake_case keys, and the defaults let
 * replies with absent keys still decode.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpOut(
    val ok: Boolean = true,
    @SerialName("is_registered") val isRegistered: Boolean = false,
    @SerialName("sent_via")      val sentVia: String = "",
    val destination: String = "",
    @SerialName("expires_in")    val expiresIn: Int = 300,
)
