/*
 * Links the customer entity's pending card uid to customer sid through the Api.
 */
package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.CardIn
import tech.jaldaza.smartkhata.net.CardOne

suspend fun linkCardRequest(
    api: Api,
    sid: String,
    cur: CustomerEntity,
): CardOne = api.linkCard(sid, CardIn(cur.pendingCardUid))
