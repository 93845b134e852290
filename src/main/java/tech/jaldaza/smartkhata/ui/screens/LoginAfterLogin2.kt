/*
 * Rebuilds the post-login result from the tokens saved in prefs (an absent access token becomes
 * empty), runs repo.afterLogin, then calls onDone.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.AuthOut

private suspend fun Graph.loginAfterLogin(onDone: () -> Unit) {
    val out = AuthOut(
        "logged_in",
        prefs.accessToken.orEmpty(),
        prefs.refreshToken,
    )
    repo.afterLogin(out)
    onDone()
}
