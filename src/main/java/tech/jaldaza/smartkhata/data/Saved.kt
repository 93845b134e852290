/*
 * Result record for a save; error defaults to null when omitted.
 */
package tech.jaldaza.smartkhata.data

data class Saved(val uuid: String, val newBalance: Long, val confirmedByServer: Boolean, val overLimit: Boolean, val error: String? = null)
