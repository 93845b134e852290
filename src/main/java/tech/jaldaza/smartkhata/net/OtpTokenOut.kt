/*
 * Holds the JSON reply carrying an OTP token, with defaults for absent keys.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpTokenOut(
    @SerialName("otp_token")  val otpToken: String = "",
    @SerialName("expires_in") val expiresIn: Int = 600,
)
