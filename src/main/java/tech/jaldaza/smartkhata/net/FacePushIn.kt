package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/** Faces to push. */
@Serializable
data class FacePushIn(
    val items: List<FaceRow> = emptyList(),
)
