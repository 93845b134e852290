/*
 * Serializable input with a required mobile string and an optional email that becomes null when
 * omitted.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable data class OtpIn(
    val mobile: String,
    val email: String? = null
)
