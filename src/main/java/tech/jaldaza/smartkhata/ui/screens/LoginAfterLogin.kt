/*
 * Replays repo.afterLogin with the tokens already saved in prefs, using an empty access token if
 * none is stored, then calls onDone.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.AuthOut

internal suspend fun Graph.loginAfterLogin(onDone: () -> Unit) {
    val out = AuthOut(
        "logged_in",
        prefs.accessToken.orEmpty(),
        prefs.refreshToken,
    )
    repo.afterLogin(out)
    onDone()
}
