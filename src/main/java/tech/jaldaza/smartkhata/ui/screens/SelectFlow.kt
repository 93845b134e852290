/*
 * Submits the chosen shop's id with the current selection token and device info, then hands the
 * response to loginFinish along with the screen state it receives.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.SelectIn
import tech.jaldaza.smartkhata.net.ShopChoice

internal suspend fun Graph.selectFlow(
    s: ShopChoice, selToken: MutableState<String>, onDone: () -> Unit, newShopFailed: String,
    step: MutableState<String>, regToken: MutableState<String>,
    shops: MutableState<List<ShopChoice>>, error: MutableState<String?>,
) {
    val out = client.call { select(SelectIn(selToken.value, s.shopId, repo.deviceIn())) }
    // The same finishing call as registerFlow and verifyCode, so all paths share one completion step.
    loginFinish(this, onDone, newShopFailed, step, selToken, regToken, shops, error, out)
}
