/*
 * Creates a customer from form state and reports the new key through onCreated. If any captured
 * face vector already has an owner, it shows that owner in an error and stops. Otherwise it
 * creates the customer, enrolls the faces under the new key and tries a face sync. API errors show
 * their message in lang, and any other exception shows offline.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.ApiException

internal suspend fun saveNewCustomer(
    ctx: Context,
    g: Graph,
    onCreated: (String) -> Unit,
    lang: String,
    offline: String,
    faceVec: MutableState<List<FloatArray>?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    mobile: MutableState<String>,
    limit: MutableState<String>,
    cardUid: MutableState<String?>,
    photo: MutableState<File?>,
    email: MutableState<String>,
) {
    try {
        val vec = faceVec.value
        val clash = vec?.let { g.faces.ownerOfMany(it) }
        if (clash != null) {
            error.value = ctx.getString(R.string.face_already, clash)
            busy.value = false; return
        }
        // A limit that is not a whole number, such as "12.5" or empty, is saved as 0.
        val key = g.repo.createCustomer(
            name.value, mobile.value, limit.value.toLongOrNull() ?: 0L,
            cardUid.value, photo.value, email.value,
        )
        // If enrollment throws, the customer already exists, but onCreated is skipped and the
        // offline error shows.
        faceVec.value?.let { g.faces.enrollAll(key, name.value, it) }
        // A failed face sync does not stop the customer from being created
        runCatching { g.faceSync.sync() }
        onCreated(key)
    } catch (e: ApiException) { error.value = e.message(lang) }
    catch (e: Exception) { error.value = offline }
    // Runs after success or a caught exception; the clash path clears busy itself before
    // returning.
    busy.value = false
}
