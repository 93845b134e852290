/*
 * Serializable request body holding a single reason text, empty when the input omits it.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class ReasonIn(
    val reason: String = "",
)
