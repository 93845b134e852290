/*
 * Serializable record linking one product string to spoken strings, which default to empty.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class TrainingAlias(
    val product: String,
    val spoken: List<String> = emptyList(),
)
