/*
 * Holds one catalog item for JSON encoding or decoding with kotlinx.serialization.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; missing fields decode to empty text or zero.
 */
@Serializable
data class CatalogIn(
    val name: String,
    @SerialName("name_hi") val nameHi: String = "",
    val aliases: List<String> = emptyList(),
    val unit: String = "",
    @SerialName("price_paise") val pricePaise: Long = 0,
)
