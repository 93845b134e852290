package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/**
 * A training entry: a spoken phrase and the command it stands for.
 */
@Serializable
data class LearnCmd(
    val spoken: String = "",
    val command: String = "",
)
