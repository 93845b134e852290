/*
 * Serializable event message with a type, the origin_device_id field (empty when absent) and an
 * optional JSON object payload.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class WsEvent(
    val type: String,
    @SerialName("origin_device_id") val originDeviceId: String = "",
    val data: JsonObject? = null,
)
