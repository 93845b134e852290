/*
 * Serializable reply with a single url; it has no default, so decoding fails when the key is
 * missing.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class UrlOut(val url: String)
