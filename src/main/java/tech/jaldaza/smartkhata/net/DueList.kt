/*
 * Wraps due rows for serialization; an absent items field decodes as an empty list.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class DueList(
    val items: List<DueRow> = emptyList(),
)
