/*
 * Serializable pair linking a spoken phrase to an action, both defaulting empty.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class TaughtPhrase(
    val spoken: String = "",
    val action: String = "",
)
