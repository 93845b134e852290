/*
 * Holds one device entry decoded from JSON by kotlinx.serialization; snake_case keys map to the
 * camelCase fields, and any missing optional key falls back to its default.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRow(
    val id: String,
    @SerialName("device_id") val deviceId: String,
    val name: String = "",
    val user: UserOut,
    @SerialName("is_current") val isCurrent: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val revoked: Boolean = false,
)
