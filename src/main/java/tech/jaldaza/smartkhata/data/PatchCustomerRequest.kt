/*
 * Passes a CustomerPatch for sid straight to the Api, returning the CustomerOne it replies with.
 */
package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.CustomerOne
import tech.jaldaza.smartkhata.net.CustomerPatch

suspend fun patchCustomerRequest(
    api: Api,
    sid: String,
    patch: CustomerPatch,
): CustomerOne = api.patchCustomer(sid, patch)
