/*
 * Pushes locally kept photos to the server and caches its feature flags. uploadPendingPhotos takes
 * each entry with a local photo path, uploads the file as a multipart JPEG, then saves the entry
 * with the returned URL and the path cleared. refreshFeatures stores the server's feature list in
 * Prefs.
 */
package tech.jaldaza.smartkhata.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.ApiException

/**
 * Offline-first repository backed by the local database.
 */
class Repo(
    private val db: AppDb,
    private val prefs: Prefs,
    private val client: ApiClient,
) {
    /**
     * Entries are handled one after another; any other ApiException ends the loop, so later
     * entries keep their pending photo.
     */
    suspend fun uploadPendingPhotos() {
        db.entries().withPendingPhoto().forEach { e ->
            val file = File(e.localPhotoPath!!)
            if (!file.exists()) {
                db.entries().upsert(e.copy(localPhotoPath = null)) // never retry a missing file
                return@forEach
            }
            val part = MultipartBody.Part.createFormData(
                "file", file.name,
                file.asRequestBody("image/jpeg".toMediaType()),
            )
            val out = try {
                client.call { api -> api.uploadPhoto(e.id, part) }
            } catch (err: ApiException) {
                // Upload not possible on the server side: drop the photo, keep the entry data.
                if (err.code == "FEATURE_DISABLED" || err.code == "NOT_FOUND") {
                    db.entries().upsert(e.copy(localPhotoPath = null))
                    return@forEach
                } else throw err
            }
            // The entry is saved before the file is deleted, so the returned URL is stored even if
            // the delete fails.
            db.entries().upsert(e.copy(localPhotoPath = null, photoUrl = out.url))
            file.delete()
        }
    }

    suspend fun refreshFeatures() {
        // Any failure is swallowed, leaving the previously saved features unchanged.
        runCatching { client.call { api -> api.features() } }
            .onSuccess { prefs.saveFeatures(it.features) }
    }
}
