/*
 * Holds a user record for serialization, mapping snake_case keys like is_active to Kotlin
 * properties.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other absent field takes its default, and email may be null.
 */
@Serializable
data class UserOut(
    val id: String,
    val name: String = "",
    val mobile: String = "",
    val email: String? = "",
    val role: String = "owner",
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("daily_udhar_limit") val dailyUdharLimit: Long = 0,
)
