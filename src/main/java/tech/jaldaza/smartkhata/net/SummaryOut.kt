/*
 * Summary holding today, week and month Periods; outstanding and customers become zero when
 * missing from input.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class SummaryOut(
    val today: Period,
    val week: Period,
    val month: Period,
    val outstanding: Long = 0,
    val customers: Long = 0,
)
