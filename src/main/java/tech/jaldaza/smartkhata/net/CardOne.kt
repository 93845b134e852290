/*
 * Serializable wrapper that nests a single CardOut under the key "card".
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable data class CardOne(val card: CardOut)
