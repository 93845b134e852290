/*
 * Submits the mobile, the entered code, this device's details from graph.repo and the new-shop
 * choice to the server's verify call, then hands the returned auth to loginFinish along with the
 * screen state holders it updates.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.ShopChoice
import tech.jaldaza.smartkhata.net.VerifyIn

/** Verify the entered code and finish login. */
internal suspend fun verifyCode(
    graph: Graph,
    mobile: MutableState<String>,
    code: MutableState<String>,
    wantNew: MutableState<Boolean>,
    onDone: () -> Unit,
    newShopFailed: String,
    step: MutableState<String>,
    selToken: MutableState<String>,
    regToken: MutableState<String>,
    shops: MutableState<List<ShopChoice>>,
    error: MutableState<String?>,
) {
    val auth = graph.client.call {
        verify(
            VerifyIn(
                mobile.value,
                code.value,
                graph.repo.deviceIn(),
                wantNew.value,
            )
        )
    }
    // Runs only after call returns; wantNew is also passed as its current plain value next to the
    // state holders.
    loginFinish(graph, onDone, newShopFailed, step, selToken, regToken, shops, error, auth, wantNew.value)
}
