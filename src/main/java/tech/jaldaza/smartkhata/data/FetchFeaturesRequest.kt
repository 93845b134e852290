package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.FeaturesOut

/** Fetches the account's enabled features. */
suspend fun fetchFeaturesRequest(api: Api): FeaturesOut = api.features()
