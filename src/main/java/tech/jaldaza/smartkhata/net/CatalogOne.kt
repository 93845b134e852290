/*
 * Serializable wrapper that carries exactly one CatalogDto, encoded under the "item" key.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable data class CatalogOne(val item: CatalogDto)
