/*
 * Pairs two CardOut values under old_card and new_card; neither has a default, so decoding needs
 * both keys.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplaceOut(
    @SerialName("old_card") val oldCard: CardOut,
    @SerialName("new_card") val newCard: CardOut,
)
