package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wire shape of one transaction in a push request.
@Serializable
data class PushTx(
  @SerialName("transaction_uuid") val transactionUuid: String,
  @SerialName("customer_id") val customerId: String? = null,
  @SerialName("customer_client_uuid") val customerClientUuid: String? = null,
  val type: String,
  val amount: Long,
  val note: String = "",
  @SerialName("client_created_at_ms") val clientCreatedAtMs: Long,
  @SerialName("card_id") val cardId: String? = null,
  @SerialName("entry_mode") val entryMode: String? = null,
  @SerialName("otp_token") val otpToken: String? = null,
  @SerialName("photo_url") val photoUrl: String = ""
)
