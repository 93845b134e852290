/*
 * Unblocks the card on the server, then applies the returned card through sync.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.data.CardEntity

private suspend fun syncUnblockedCard(g: Graph, card: CardEntity) {
        g.sync.applyCard(g.client.call { unblockCard(card.id) }.card)
    }
