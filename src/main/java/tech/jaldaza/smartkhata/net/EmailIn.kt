/*
 * Serializable body carrying a single required email string.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class EmailIn(
    val email: String,
)
