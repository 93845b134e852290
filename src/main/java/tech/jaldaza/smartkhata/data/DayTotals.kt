package tech.jaldaza.smartkhata.data

/** Udhar total + jama total over a time range. */
data class DayTotals(val udhar: Long?, val jama: Long?)
