/*
 * Serializable card record that maps the snake_case keys customer_id and qr_payload; uid and
 * qr_payload decode as null when missing, and seq decodes as 0.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardOut(
    val id: String,
    @SerialName("customer_id") val customerId: String,
    val uid: String? = null,
    val status: String,
    @SerialName("qr_payload") val qrPayload: String? = null,
    val seq: Long = 0L
)
