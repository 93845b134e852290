/*
 * Describes a customer update as a serializable value with every field optional, and maps several
 * properties to snake_case keys.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an instance can be built with only some values set.
 */
@Serializable
data class CustomerPatch(
    val name: String? = null,
    val mobile: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("udhar_limit") val udharLimit: Long? = null,
    @SerialName("is_blocked") val isBlocked: Boolean? = null,
    @SerialName("reminders_enabled") val remindersEnabled: Boolean? = null,
)
