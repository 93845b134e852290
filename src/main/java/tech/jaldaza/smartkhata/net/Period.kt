/*
 * Carries a period's totalUdhar, totalJama, net and entries values through kotlinx serialization.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to 0, so missing keys decode as zero.
 */
@Serializable
data class Period(
    @SerialName("total_udhar") val totalUdhar: Long = 0L,
    @SerialName("total_jama") val totalJama: Long = 0L,
    val net: Long = 0L,
    val entries: Long = 0L,
)
