/*
 * Holds one decoded pull response of customers, cards and transactions, plus a cursor and
 * more-pages flag for fetching the next batch.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing a key still decodes, to an empty list, zero,
 * false or null.
 */
@Serializable
data class PullOut(
    val customers: List<CustomerOut> = emptyList(),
    val cards: List<CardOut> = emptyList(),
    val transactions: List<TxOut> = emptyList(),
    @SerialName("next_cursor") val nextCursor: Long = 0L,
    @SerialName("has_more") val hasMore: Boolean = false,
    val shop: tech.jaldaza.smartkhata.net.ShopOut? = null,
    val features: Map<String, Boolean>? = null,
    @SerialName("voice_training_version") val voiceTrainingVersion: Int? = null,
)
