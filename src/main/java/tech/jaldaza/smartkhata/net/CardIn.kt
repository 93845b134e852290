/*
 * Serializable body holding an optional card uid, which decodes as null when the field is missing.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable data class CardIn(val uid: String? = null)
