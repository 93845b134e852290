/*
 * Serializable flag payload; a missing is_tester decodes as false and a missing features as an
 * empty map.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeaturesOut(
    @SerialName("is_tester") val isTester: Boolean = false,
    val features: Map<String, Boolean> = emptyMap()
)
