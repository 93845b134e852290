/*
 * Holds one transaction as a kotlinx-serialization payload with customer, type, amount and client
 * creation time in milliseconds, plus optional card, entry-mode, OTP and photo fields.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from incoming JSON, and SerialName maps the snake_case
 * wire keys onto these properties.
 */
@Serializable
data class TxIn(
    @SerialName("transaction_uuid") val transactionUuid: String,
    @SerialName("customer_id") val customerId: String,
    val type: String,
    val amount: Long,
    @SerialName("client_created_at_ms") val clientCreatedAtMs: Long,
    @SerialName("allow_over_limit") val allowOverLimit: Boolean = false,
    val note: String = "",
    @SerialName("card_id") val cardId: String? = null,
    @SerialName("entry_mode") val entryMode: String? = null,
    @SerialName("otp_token") val otpToken: String? = null,
    @SerialName("photo_url") val photoUrl: String = "",
)
