package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/**
 * One item understood from a spoken bill. `qty` is the spoken quantity and
 * `unit` the spoken unit word (may be blank). Money is integer paise:
 * `unit_price_paise` is a per-unit rate, `line_total_paise` a lump total,
 * both 0 when not given. `needs_price` marks an item whose price is missing.
 */
@Serializable
data class VoiceItemDto(
    val name: String = "",
    val qty: Double = 1.0,
    val unit: String = "",
    @kotlinx.serialization.SerialName("unit_price_paise")
    val unitPricePaise: Long = 0,
    @kotlinx.serialization.SerialName("line_total_paise")
    val lineTotalPaise: Long = 0,
    @kotlinx.serialization.SerialName("needs_price")
    val needsPrice: Boolean = false,
)
