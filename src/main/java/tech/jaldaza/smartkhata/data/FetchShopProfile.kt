package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ShopOne

/** Fetches the shop profile. */
suspend fun fetchShopProfile(api: Api): ShopOne = api.profile()
