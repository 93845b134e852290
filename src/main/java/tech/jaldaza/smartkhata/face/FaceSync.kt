/*
 * Keeps the local face gallery and the server in step. Push uploads dirty entries, marks them
 * clean using the server's timestamps and applies the returned rows, then pull fetches the rows
 * after the gallery's cursor. Vectors travel as doubles and are narrowed back to floats on
 * arrival.
 */
package tech.jaldaza.smartkhata.face

import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.FacePushIn
import tech.jaldaza.smartkhata.net.FaceRow

/** Two-way replication of the face gallery with the server: push local changes, then pull. */
class FaceSync(private val gallery: FaceGallery, private val client: ApiClient) {

    /**
     * Push goes first, so local edits reach the server before remote rows are applied.
     */
    suspend fun sync() { push(); pull() }

    suspend fun pull() {
        val r = client.call { faces(gallery.cursor()) }
        gallery.applyRemote(r.items.map { toRemote(it) })
    }

    suspend fun push() {
        val dirty = gallery.dirty()
        if (dirty.isEmpty()) return
        val r = client.call {
            putFaces(FacePushIn(dirty.map {
                FaceRow(it.key, it.name, it.vectors.map { v -> v.map { d -> d.toDouble() } }, it.updatedMs, it.deleted)
            }))
        }
        gallery.markClean(r.items.map { it.customerKey }.toSet(), r.items.associate { it.customerKey to it.updatedMs })
        // Apply the rows the server returned.
        gallery.applyRemote(r.items.map { toRemote(it) })
    }

    private fun toRemote(row: FaceRow) = FaceGallery.Remote(
        key = row.customerKey, name = row.name,
        vectors = row.vectors.map { v -> FloatArray(v.size) { i -> v[i].toFloat() } },
        updatedMs = row.updatedMs, deleted = row.deleted,
    )
}
