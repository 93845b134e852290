/*
 * Replaces old with a card for uid, or links uid to sid, and applies the returned cards through
 * sync.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.data.CardEntity
import tech.jaldaza.smartkhata.net.CardIn
import tech.jaldaza.smartkhata.net.ReplaceIn

private suspend fun relinkCard(old: CardEntity?, g: Graph, uid: String?, sid: String?) {
    if (old != null) {
        val res = g.client.call { replaceCard(old.id, ReplaceIn(uid)) }
        g.sync.applyCard(res.oldCard)
        g.sync.applyCard(res.newCard)
    } else if (uid != null) {
        // Requires sid to be non-null here; when neither old nor uid is given, nothing happens.
        g.sync.applyCard(g.client.call { linkCard(sid!!, CardIn(uid)) }.card)
    }
}
