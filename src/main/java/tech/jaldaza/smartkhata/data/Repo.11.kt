/*
 * Pushes shop profile edits to the server through ApiClient and stores the shop it returns in
 * Prefs. Photo uploads also pass the local file to Photos under the server's URL before deleting
 * it. Optional callbacks for wipe, restore and logout are set from outside.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import java.io.File
import tech.jaldaza.smartkhata.net.ApiClient

class Repo(
    private val context: Context,
    private val prefs: Prefs,
    private val client: ApiClient,
) {

    // ── Shop profile ────────────────────────────────────────────
    /** Set the shop's address and/or location. */
    suspend fun saveShopProfile(address: String?, lat: Double?, lng: Double?) {
        val shop = client.call { saveShopProfile(SaveShopRequest(address, lat, lng)) }.shop
        // Reached only if the call returns, so a failed request leaves the saved shop unchanged.
        prefs.saveShop(shop)
    }

    /**
     * Upload a shop photo. The local file is adopted into the photo cache under
     * the server's URL, the returned shop is saved, then the file is deleted.
     */
    suspend fun uploadShopPhoto(file: File) {
        val shop = client.call { uploadShopPhoto(photoPart(file)) }.shop
        Photos.adopt(context, remoteUrl(shop.photoUrl), file)
        prefs.saveShop(shop)
        // Runs last, after adopt and the save have finished with the file.
        file.delete()
    }

    var onWipe: (() -> Unit)? = null

    /** Hook run after core data has been restored. */
    var afterCoreRestore: (suspend () -> Unit)? = null

    /** Hook run before logging out. */
    var beforeLogout: (suspend () -> Unit)? = null
}
