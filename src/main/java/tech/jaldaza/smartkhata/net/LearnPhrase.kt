package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/**
 * A training entry: a spoken phrase and the intent it stands for.
 */
@Serializable
data class LearnPhrase(
    val spoken: String = "",
    val intent: String = "",
)
