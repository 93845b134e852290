package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.UpiOut

// Fetches the customer's UPI details by server id.
internal suspend fun fetchUpi(api: Api, entity: CustomerEntity): UpiOut = api.upi(entity.serverId!!)
