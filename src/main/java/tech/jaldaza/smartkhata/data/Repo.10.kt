/*
 * Connects the local database, the HTTP client and the sync engine for customer edits, customer
 * photos and shop details. A photo is resolved in this order: a local file, then a cached
 * download, then the remote URL while a background download fills the cache. The fetching set
 * allows only one download per URL at a time. Photo changes are saved locally first, then pushed
 * inline or left to the background worker.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.CustomerOne
import tech.jaldaza.smartkhata.net.CustomerPatch
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.sync.SyncWorker

// This file shows part of the class Repo: the customer sync, photo caching and
// shop refresh operations. The other parts hold the remaining members.
// Members used here and declared elsewhere:
//   suspend fun finishExtras()
class Repo(private val context: Context) {
    private val prefs = Prefs(context)
    private val db = AppDb.get(context)
    val client = ApiClient(prefs)
    private val sync = SyncEngine(db, client, prefs)
    /**
     * The SupervisorJob keeps one failed download from cancelling the scope or the other
     * downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // URLs whose background download is currently running
    private val fetching: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * A missing local row is ignored, and an unsynced customer throws. The server's returned
     * customer is then applied locally, so the local row matches what the server stored.
     */
    suspend fun patchCustomer(key: String, patch: CustomerPatch) {
        val c = db.customers().get(key) ?: return
        val sid = c.serverId ?: throw IOException("not synced yet")
        val res: CustomerOne = client.call { it.patchCustomer(sid, patch) }
        sync.applyCustomer(res.customer)
    }

    /** Turn a server-relative photo path ("/uploads/...") into an absolute URL. */
    fun remoteUrl(path: String): String = when {
        path.isEmpty() -> ""
        path.startsWith("http") -> path
        // photo_url paths are root-relative ("/uploads/x.png"), so drop the base's
        // /api path rather than appending onto it
        else -> prefs.baseUrl.substringBefore("/api/").trimEnd('/') + path
    }

    /** Stable offline URL path. Unknown photos are fetched in the background
     *  and shown on the next refresh; no request runs during composition. */
    fun mediaUrl(path: String): String {
        val url = remoteUrl(path)
        if (url.isEmpty()) return ""
        val cached = Photos.cached(context, url)
        // A zero-length cached file counts as missing, so an empty download is fetched again.
        if (cached.exists() && cached.length() > 0) {
            return Uri.fromFile(cached).toString()
        }
        // The add fails while that URL is already downloading, so repeated calls start only one
        // download. The finally clears the entry even on failure, so a later call can retry.
        if (fetching.add(url)) {
            scope.launch {
                try {
                    Photos.download(context, client.http, url)
                } finally {
                    fetching.remove(url)
                }
            }
        }
        return url
    }

    /** Local photo first (offline, instant), server photo otherwise. */
    fun photoOf(c: CustomerEntity): String =
        c.localPhotoPath?.let { if (File(it).exists()) Uri.fromFile(File(it)).toString() else null }
            ?: mediaUrl(c.photoUrl)

    private fun photoPart(f: File) = MultipartBody.Part.createFormData(
        "file", f.name, f.asRequestBody("image/jpeg".toMediaType())
    )

    /**
     * Save a customer photo locally (shown instantly, even offline) and — if
     * the customer is already on the server — push it as soon as we can.
     */
    suspend fun setCustomerPhoto(key: String, file: File) {
        val c = db.customers().get(key) ?: return
        // The old local file is deleted unless it is the same path, which avoids deleting the
        // photo just being set.
        c.localPhotoPath?.takeIf { it != file.absolutePath }?.let { File(it).delete() }
        db.customers().upsert(c.copy(localPhotoPath = file.absolutePath))
        if (c.serverId == null) {
            // brand-new customer: push the new customer first, then the photo
            SyncWorker.kick(context)
            return
        }
        // existing customer: pending photo is finished inline when online
        try {
            finishExtras()
        } catch (e: Exception) {
            SyncWorker.kick(context) // offline — worker finishes it later
        }
        // The row is read again after the attempt, and the worker is kicked whenever a local photo
        // path is still stored.
        db.customers().get(key)?.localPhotoPath?.let { SyncWorker.kick(context) }
    }

    /** Cache shop/customer photos locally so the UI shows them offline. */
    suspend fun prefetchPhotos() {
        // For example, two customers sharing one photo path plus the shop photo give two URLs.
        val urls = (db.customers().allActive().map { it.photoUrl }
            .filter { it.isNotEmpty() } + listOf(prefs.shopPhotoUrl))
            .filter { it.isNotEmpty() }.map { remoteUrl(it) }.distinct()
        // stop on the first failure (likely offline) instead of request-storming
        for (u in urls) if (!Photos.download(context, client.http, u)) break
    }

    suspend fun refreshShop() {
        // The saved shop is overwritten with the server's copy, and a failed call leaves it
        // untouched.
        prefs.saveShop(client.call { it.shop() }.shop)
    }
}
