/*
 * Serializable row keyed by customer_key; every other field has a default, so input with keys
 * missing still decodes.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FaceRow(
    @SerialName("customer_key") val customerKey: String,
    val name: String = "",
    val vectors: List<List<Double>> = emptyList(),
    @SerialName("updated_ms") val updatedMs: Long = 0L,
    val deleted: Boolean = false
)
