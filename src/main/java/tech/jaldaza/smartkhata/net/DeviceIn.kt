/*
 * The signing-in device as sent with verify, select and register: its stored id, a display name,
 * an optional push token, the app version and build, and an optional model string.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceIn(
    @SerialName("device_id") val deviceId: String,
    val name: String = "",
    @SerialName("push_token") val pushToken: String? = null,
    @SerialName("app_version") val appVersion: String = "",
    @SerialName("app_build") val appBuild: Int = 0,
    val model: String? = null,
)
