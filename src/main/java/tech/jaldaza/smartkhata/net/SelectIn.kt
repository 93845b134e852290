/*
 * Serializable body that sends a selection token, a shop id and device details, with the first two
 * under snake_case keys.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelectIn(
    @SerialName("selection_token") val selectionToken: String,
    @SerialName("shop_id") val shopId: String,
    val device: DeviceIn,
)
