/*
 * Resolves a scanned QR or RFID card to a customer result by checking the local database first and
 * falling back to a server lookup. A local match counts only when the card is active and its
 * customer row exists. remoteLookup stores the returned customer and card through the sync engine,
 * then reads the customer back from the database. API and network failures become result variants
 * instead of propagating.
 */
package tech.jaldaza.smartkhata.data

import java.io.IOException
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.CardQr
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.sync.SyncEngine

class Repo(
    private val db: AppDb,
    private val prefs: Prefs,
    private val client: ApiClient,
    private val sync: SyncEngine,
) {
    /**
     * Resolve a scanned card input. Local DB first; if not found locally,
     * fall back to the server (the card might be registered but not yet synced).
     */
    suspend fun resolve(input: CardInput): CardResult = when (input) {
        is CardInput.Qr -> {
            // A payload that cannot be parsed yields Unknown with no uid and makes no server call.
            val p = CardQr.parse(input.payload) ?: return CardResult.Unknown(null)
            // Reject payloads for a different shop
            if (prefs.shopId.isNotEmpty() && p.shopId.toString() != prefs.shopId) {
                CardResult.WrongShop
            } else {
                val local = db.cards().byId(p.cardId.toString())
                // Only trust the local record if the payload matches what we
                // stored; a spoofed payload with a valid UUID must not resolve.
                if (local != null && local.qrPayload == p.raw) {
                    // An inactive card is Blocked before its customer is read. An active card
                    // whose customer row is missing still goes to the server.
                    if (local.status != "active") CardResult.Blocked
                    else db.customers().byServerId(local.customerServerId)
                        ?.let { found(it, local.id) }
                        ?: remoteLookup(qr = input.payload)
                } else {
                    remoteLookup(qr = input.payload)
                }
            }
        }
        is CardInput.Rfid -> {
            val cardRow = db.cards().byUid(input.uid)
            if (cardRow != null && cardRow.status != "active") {
                CardResult.Blocked
            } else {
                // Unlike the QR branch, a known card whose customer row is missing is then checked
                // against pending card UIDs before asking the server.
                cardRow?.let { row ->
                    db.customers().byServerId(row.customerServerId)?.let { found(it, row.id) }
                } ?: run {
                    // The card may be assigned to a customer locally but not yet
                    // uploaded; match it against the pending card UIDs.
                    val pending = db.customers().allActive()
                        .firstOrNull { it.pendingCardUid == input.uid }
                    // No card id is passed because this match has no stored card row.
                    if (pending != null) found(pending)
                    else remoteLookup(uid = input.uid)
                }
            }
        }
    }

    /**
     * A blocked customer overrides any card match.
     */
    private fun found(c: CustomerEntity, cardId: String? = null): CardResult =
        if (c.isBlocked) CardResult.Blocked else CardResult.Found(c.clientUuid, cardId)

    /** Ask the server to resolve a card the local DB doesn't know. */
    private suspend fun remoteLookup(uid: String? = null, qr: String? = null): CardResult =
        try {
            val r = client.call {
                // When both arguments are given, the uid lookup wins. A null qr is sent as an
                // empty string.
                if (uid != null) Api.cardLookupRfid(client.baseUrl(), client.token(), uid)
                else Api.cardLookupQr(client.baseUrl(), client.token(), qr.orEmpty())
            }
            // Cache the result so subsequent lookups resolve locally
            sync.applyCustomer(r.customer)
            sync.applyCard(r.card)
            // If the applied customer cannot be read back, the result is Unknown.
            db.customers().byServerId(r.customer.id)?.let { found(it, r.card.id) }
                ?: CardResult.Unknown(uid)
        } catch (e: ApiException) {
            when (e.code) {
                "CARD_NOT_FOUND" -> CardResult.Unknown(uid)
                "CUSTOMER_BLOCKED", "CARD_BLOCKED" -> CardResult.Blocked
                "INVALID_QR" -> CardResult.WrongShop
                else -> CardResult.Unknown(uid)
            }
        } catch (_: IOException) {
            // A network failure returns Offline only for QR lookups. RFID lookups return Unknown
            // with the uid.
            if (uid != null) CardResult.Unknown(uid) else CardResult.Offline
        }
}
