/*
 * Wraps a serializable list of UserOut items; a missing items key decodes as an empty list.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class StaffList(val items: List<UserOut> = emptyList())
