/*
 * Patches the shop profile with a trimmed address and optional coordinates, returning the server's
 * updated shop.
 */
package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ShopOne
import tech.jaldaza.smartkhata.net.ShopProfilePatch

suspend fun Api.saveShopProfileCall(address: String, lat: Double?, lng: Double?): ShopOne =
    patchProfile(ShopProfilePatch(address.trim(), lat, lng))
