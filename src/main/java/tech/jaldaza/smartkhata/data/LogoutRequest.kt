package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.Ok

/** Merchant logout. */
suspend fun logoutRequest(api: Api): Ok = api.logout()
