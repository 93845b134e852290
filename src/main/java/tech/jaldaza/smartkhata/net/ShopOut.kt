/*
 * Describes a shop as it is exchanged in JSON through kotlinx.serialization, as one immutable data
 * class whose properties mirror the payload keys.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding fails when either key is absent. Every other missing
 * key takes its default, such as language "hi" or a 15-day reminder interval, and the coordinates
 * stay null when unknown.
 */
@Serializable
data class ShopOut(
    val id: String,
    val name: String,
    @SerialName("owner_name") val ownerName: String = "",
    val language: String = "hi",
    val status: String = "active",
    val address: String = "",
    @SerialName("photo_url") val photoUrl: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("is_tester") val isTester: Boolean = false,
    // Shop's own UPI id and payee name.
    @SerialName("upi_id") val upiId: String = "",
    @SerialName("upi_name") val upiName: String = "",
    @SerialName("credit_limit_mode") val creditLimitMode: String = "block",
    // Customer reminder cadence (days between reminders).
    @SerialName("reminder_interval_days") val reminderIntervalDays: Int = 15,
    // Daily summary time (HH:MM) and the daily summary email toggle.
    @SerialName("daily_summary_time") val dailySummaryTime: String = "21:00",
    @SerialName("daily_summary_email") val dailySummaryEmail: Boolean = false,
)
