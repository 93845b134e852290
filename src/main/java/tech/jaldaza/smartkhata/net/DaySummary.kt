package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Daily summary for a shop.
 */
@Serializable
data class DaySummary(
    /** Calendar day this summary is for. */
    val date: String = "",
    /** Money lent to customers that day. */
    val udhar: Long = 0,
    /** Money collected from customers that day. */
    val jama: Long = 0,
    /** Number of entries recorded that day. */
    val entries: Long = 0,
    @SerialName("new_customers") val newCustomers: Long = 0,
    /** Shop total outstanding. Null when absent. */
    val outstanding: Long? = null,
    val staff: List<StaffDay> = emptyList(),
)
