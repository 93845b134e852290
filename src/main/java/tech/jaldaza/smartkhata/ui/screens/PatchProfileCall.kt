/*
 * Wraps a profile patch as an Api call that the client can run later.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ShopOne
import tech.jaldaza.smartkhata.net.ShopProfilePatch

fun patchProfileCall(patch: ShopProfilePatch): suspend Api.() -> ShopOne = { patchProfile(patch) }
