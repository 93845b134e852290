/*
 * Registers a new shop from the registration token, the typed shop and owner names, the language
 * and the device info, then passes the response to loginFinish together with all the screen's
 * shared state.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.RegisterIn
import tech.jaldaza.smartkhata.net.ShopChoice

internal suspend fun Graph.registerFlow(
    lang: String, regToken: MutableState<String>, shopName: MutableState<String>,
    ownerName: MutableState<String>, onDone: () -> Unit, newShopFailed: String,
    step: MutableState<String>, selToken: MutableState<String>,
    shops: MutableState<List<ShopChoice>>, error: MutableState<String?>,
) {
    val out = client.call {
        register(
            RegisterIn(
                regToken.value,
                shopName.value.trim(),
                ownerName.value.trim(),
                lang,
                repo.deviceIn(),
            )
        )
    }
    loginFinish(this, onDone, newShopFailed, step, selToken, regToken, shops, error, out)
}
