package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.TxPage

// Fetches one page (up to 500 items) of the customer's transactions between start and end.
internal suspend fun fetchTxPage(api: Api, id: String, start: Long, end: Long, offset: Int): TxPage =
    api.customerTx(id, start, end, offset, 500)
