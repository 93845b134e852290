/*
 * Wraps catalog entries under an items key; a missing key decodes to an empty list.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class CatalogList(val items: List<CatalogDto> = emptyList())
