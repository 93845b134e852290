/*
 * Repo wires the local database, the API client and the sync engine around one context, then
 * uploads card assignments and photos that were saved locally for customers the server already
 * knows. Server responses flow back through the sync engine into the database.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.AssignCardReq
import tech.jaldaza.smartkhata.sync.SyncEngine

class Repo(private val context: Context) {
    private val db = AppDb.get(context)
    private val client = ApiClient(context)
    private val sync = SyncEngine(db, client)

    // Pushes pending card assignments and photos for customers that already have a server id.
    private suspend fun finishExtrasLocked() {
        // Failures here are swallowed so the per-customer loop still runs.
        runCatching { uploadPendingPhotos() }
        for (c in db.customers().withPendingExtras()) {
            // Customers without a server id are skipped and stay pending for a later run.
            val id = c.serverId ?: continue
            var cur = c
            try {
                // A QR-card flag with no card uid has nothing to assign, so only the flag is
                // cleared.
                if (cur.pendingQrCard && cur.pendingCardUid == null) {
                    cur = cur.copy(pendingQrCard = false); db.customers().upsert(cur)
                }
                cur.pendingCardUid?.let { uid ->
                    val r = client.call { cards.assign(id, AssignCardReq(uid)) }
                    sync.applyCard(r.card)
                    cur = cur.copy(pendingCardUid = null, pendingQrCard = false); db.customers().upsert(cur)
                }
                // No photo path means this customer is finished.
                cur.localPhotoPath ?: continue
                val f = java.io.File(cur.localPhotoPath!!)
                if (f.exists()) {
                    val up = client.call {
                        customers.uploadPhoto(id, okhttp3.MultipartBody.Part.createFormData(
                            "photo", "photo.jpg", f.asRequestBody("image/jpeg".toMediaType())))
                    }
                    // adopt the file into the cache before deleting the source
                    Photos.adopt(
                        context, mediaUrl(up.customer.photoUrl), f)
                    sync.applyCustomer(up.customer)
                }
                // Re-reads the row so fields written by applyCustomer are kept when the photo path
                // is cleared.
                cur = db.customers().get(cur.clientUuid)!!.copy(localPhotoPath = null)
                db.customers().upsert(cur)
                f.delete()
            } catch (e: ApiException) { /* card rejected by the server: drop the pending card */
                // Other API error codes leave the pending fields unchanged.
                if (e.code == "CARD_IN_USE" || e.code == "INVALID_UID")
                    db.customers().upsert(cur.copy(pendingCardUid = null))
            } catch (e: IOException) { /* keep pending; retry next run */
                // A network failure ends the whole run, so later customers also wait for the next
                // attempt.
                return
            }
        }
    }

}
