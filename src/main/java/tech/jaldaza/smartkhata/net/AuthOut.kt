/*
 * Holds an authentication response decoded with kotlinx.serialization; every property has a
 * default, so keys missing from the payload decode to an empty string, null or empty list.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case token keys, and a null features means the key was absent, which
 * differs from an empty map.
 */
@Serializable
data class AuthOut(
    val status: String = "",
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("registration_token") val registrationToken: String? = null,
    @SerialName("selection_token") val selectionToken: String? = null,
    val shops: List<ShopChoice> = emptyList(),
    val user: UserOut? = null,
    val shop: ShopOut? = null,
    val features: Map<String, Boolean>? = null,
)
