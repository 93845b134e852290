/*
 * The shop's notifications under an items key, newest first; a missing key decodes to an empty
 * list. Each row has an id (for markRead), a title, a body, when it was made and whether it was read.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InboxList(val items: List<InboxRow> = emptyList())

@Serializable
data class InboxRow(
    val id: String,
    val title: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    val read: Boolean = false,
)
