/*
 * Holds one customer record for a push request body.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps multiword fields to snake_case JSON keys; a missing email decodes as null.
 */
@Serializable
data class PushCustomer(
    @SerialName("client_uuid") val clientUuid: String,
    val name: String,
    val mobile: String,
    @SerialName("udhar_limit") val udharLimit: Long,
    @SerialName("is_blocked") val isBlocked: Boolean,
    val email: String? = null,
)
