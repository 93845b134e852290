package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/** Response wrapper — {"summary": {...}}. */
@Serializable
data class DaySummaryOut(val summary: DaySummary)
