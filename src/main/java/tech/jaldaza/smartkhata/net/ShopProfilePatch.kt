/*
 * Carries a partial update of a shop profile as one serializable object of optional fields.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a caller sets only what it changes; SerialName maps multi-word
 * properties to snake_case JSON keys.
 */
@Serializable
data class ShopProfilePatch(
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("upi_id") val upiId: String? = null,
    @SerialName("upi_name") val upiName: String? = null,
    @SerialName("credit_limit_mode") val creditLimitMode: String? = null,
    @SerialName("reminder_interval_days") val reminderIntervalDays: Int? = null,
    @SerialName("daily_summary_time") val dailySummaryTime: String? = null,
    @SerialName("daily_summary_email") val dailySummaryEmail: Boolean? = null,
)
