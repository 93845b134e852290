package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape for failed API responses. */
@Serializable
internal data class ApiErrorBody(
    val error: String = "",
    val message: String = "",
    @SerialName("message_hi") val messageHi: String = "",
    val messages: Map<String, String> = emptyMap(),
)
