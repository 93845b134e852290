package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/** Per-staff udhar/jama totals and entry count for one day. */
@Serializable
data class StaffDay(val name: String = "", val udhar: Long = 0, val jama: Long = 0, val entries: Long = 0)
