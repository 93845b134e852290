package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/** List of faces with a success flag. */
@Serializable
data class FaceList(
    val ok: Boolean = true,
    val items: List<FaceRow> = emptyList(),
)
