/*
 * Holds one customer record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name must be present when decoding; any other missing key takes its default, so
 * clientUuid is null, reminders are enabled, and balance, udharLimit and seq are zero.
 */
@Serializable
data class CustomerOut(
    val id: String,
    @SerialName("client_uuid") val clientUuid: String? = null,
    val name: String,
    val mobile: String = "",
    @SerialName("photo_url") val photoUrl: String = "",
    @SerialName("udhar_limit") val udharLimit: Long = 0,
    @SerialName("is_blocked") val isBlocked: Boolean = false,
    val balance: Long = 0,
    val deleted: Boolean = false,
    val seq: Long = 0,
    val email: String = "",
    @SerialName("email_verified") val emailVerified: Boolean = false,
    @SerialName("reminders_enabled") val remindersEnabled: Boolean = true,
)
