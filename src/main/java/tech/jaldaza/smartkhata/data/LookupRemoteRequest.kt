package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.LookupOut

/** Looks up a tag remotely by its uid or QR value. */
suspend fun lookupRemoteRequest(api: Api, uid: String?, qr: String?): LookupOut = api.lookup(uid, qr)
