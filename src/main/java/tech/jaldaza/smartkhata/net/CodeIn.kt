/*
 * Serializable payload carrying a single string, encoded under the "code" key.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable data class CodeIn(val code: String)
