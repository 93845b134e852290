/*
 * Wraps disputes for decoding; an absent items key decodes as an empty list.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class DisputeList(val items: List<DisputeOut> = emptyList())
