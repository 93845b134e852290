/*
 * Defines the kotlinx.serialization shape of a catalog entry, mapping snake_case keys onto
 * properties.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; every other field takes its default when its key is absent.
 */
@Serializable
data class CatalogDto(
    val id: String = "",
    val name: String,
    @SerialName("name_hi") val nameHi: String = "",
    val aliases: List<String> = emptyList(),
    val unit: String = "",
    @SerialName("price_paise") val pricePaise: Long = 0L,
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    @SerialName("updated_at_ms") val updatedAtMs: Long = 0L,
)
