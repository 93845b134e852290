/*
 * Wraps the shop's signed-in devices under an items key; a missing key decodes to an empty list.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceList(val items: List<DeviceRow> = emptyList())
