/*
 * Serializable acknowledgement with one flag, which becomes true when the field is missing from
 * input.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable data class Ok(val ok: Boolean = true)
