/*
 * Holds one transaction record as a kotlinx.serialization data class, mapping Kotlin properties to
 * snake_case keys through SerialName. It has no logic, so encoding and decoding rest wholly on the
 * generated serializer.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, transactionUuid, customerId, type, amount and clientCreatedAtMs lack defaults, so
 * decoding fails if any is missing. Other absent keys fall back to empty strings, false, zero or
 * null.
 */
@Serializable
data class TxOut(
    val id: String,
    @SerialName("transaction_uuid") val transactionUuid: String,
    @SerialName("customer_id")      val customerId: String,
    val type: String,
    val amount: Long,
    val note: String = "",
    @SerialName("client_created_at_ms") val clientCreatedAtMs: Long,
    @SerialName("origin_device_id")     val originDeviceId: String = "",
    val voided: Boolean = false,
    val seq: Long = 0,
    @SerialName("entry_mode") val entryMode: String = "",
    @SerialName("photo_url") val photoUrl: String = "",
    @SerialName("is_correction") val isCorrection: Boolean = false,
    @SerialName("reversal_of")   val reversalOf: String? = null,
    val corrected: Boolean = false,
    @SerialName("user_name")   val userName: String = "",
    @SerialName("device_name") val deviceName: String = "",
    @SerialName("card_id") val cardId: String? = null,
)
