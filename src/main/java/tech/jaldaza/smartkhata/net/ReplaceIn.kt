/*
 * JSON body of an optional new_uid and a reason, which is empty when absent.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplaceIn(
    @SerialName("new_uid") val newUid: String? = null,
    val reason: String = "",
)
