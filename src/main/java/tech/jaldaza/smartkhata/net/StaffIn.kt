/*
 * Holds a staff member's mobile number and name as a serializable pair; with no defaults, decoding
 * fails if either key is missing.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class StaffIn(val mobile: String, val name: String)
