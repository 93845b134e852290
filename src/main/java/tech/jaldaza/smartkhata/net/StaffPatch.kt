/*
 * Carries an optional change to a staff member's active flag and daily udhar limit, either field
 * nullable.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffPatch(
    @SerialName("is_active") val isActive: Boolean? = null,
    @SerialName("daily_udhar_limit") val dailyUdharLimit: Long? = null,
)
