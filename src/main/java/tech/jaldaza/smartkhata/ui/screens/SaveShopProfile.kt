/*
 * Saves the shop's address and optional coordinates through the repository, then uploads any newly
 * picked photo. The outcome goes back through the passed Compose states, and busy is always
 * cleared.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.ApiException

internal suspend fun saveShopProfile(
    g: Graph,
    savedMsg: String,
    lang: String,
    offline: String,
    address: MutableState<String>,
    loc: MutableState<Pair<Double, Double>?>,
    newPhoto: MutableState<File?>,
    msg: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        g.repo.saveShopProfile(address.value, loc.value?.first, loc.value?.second)
        // The photo is sent only after the profile save succeeds. Clearing the state afterwards
        // stops a later save from uploading it again.
        newPhoto.value?.let { g.repo.uploadShopPhoto(it); newPhoto.value = null }
        msg.value = savedMsg
    } catch (e: ApiException) { error.value = e.message(lang) } catch (e: Exception) { error.value = offline }
    busy.value = false
}
