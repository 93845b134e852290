/*
 * Keeps one WebSocket open to the server from a single coroutine loop, reconnecting after every
 * close or failure with a delay that starts at 2 s, doubles up to 60 s and resets when a
 * connection opens. Each text frame is passed to handle, which decodes it as a WsEvent and routes
 * it by type to SyncEngine or to one of the callbacks. A close with code 4401 first checks the
 * session, and may end the loop through onSessionEnded. start, stop and the loop share the loop
 * job, the current socket and the state flow.
 */
package tech.jaldaza.smartkhata.sync

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.CardOut
import tech.jaldaza.smartkhata.net.CustomerOut
import tech.jaldaza.smartkhata.net.TxOut
import tech.jaldaza.smartkhata.net.WsEvent

/**
 * Holds the realtime link to the server, with exponential-backoff reconnect.
 *
 * Incoming events either patch the cache directly (customer/card/transaction
 * events carry the full object) or trigger a pull through [SyncEngine].
 */
class LiveSocket(
    private val client: ApiClient,
    private val deviceId: () -> String,
    private val sync: SyncEngine,
    private val onAnnounce: (fields: Map<String, String>, txUuid: String?) -> Unit,
    private val onSessionEnded: suspend () -> Unit,
    private val onNotification: () -> Unit,
    /** Receives the new feature flags from a features.changed event. */
    private val onFeatures: (Map<String, Boolean>) -> Unit = {},
    /** A pushed daily summary. */
    private val onDailySummary: (JsonObject?) -> Unit = {},
) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state

    private var loop: Job? = null
    private var scope: CoroutineScope? = null
    // Written by onClosing on the listener's thread and read by the loop after the latch
    // completes, hence volatile; reset to 0 before every attempt so that an earlier 4401 is not
    // seen again.
    @Volatile private var closedCode = 0
    private var ws: WebSocket? = null

    // Does nothing while a loop is still running, so repeated calls never open a second socket.
    fun start(scope: CoroutineScope) {
        if (loop?.isActive == true) return
        this.scope = scope
        loop = scope.launch {
            // Example without any successful open: the waits between attempts are 2, 4, 8, 16 and
            // 32 s, then 60 s from then on.
            var backoff = 2_000L
            while (isActive) {
                closedCode = 0
                // Completed by whichever of onClosing or onFailure fires first; a second complete
                // call has no effect.
                val latch = CompletableDeferred<Unit>()
                _state.value = State.CONNECTING
                ws = client.http.newWebSocket(
                    Request.Builder().url(client.wsUrl()).build(),
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            _state.value = State.CONNECTED
                            // A connection that opens makes the next wait 2 s again, however long
                            // the earlier waits had grown.
                            backoff = 2_000L
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            // Handling runs in its own coroutine, so the listener callback never
                            // waits on suspending sync work.
                            scope.launch { handle(text) }
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            closedCode = code
                            // Answering the close lets OkHttp release this connection.
                            webSocket.close(1000, null)
                            latch.complete(Unit)
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            latch.complete(Unit)
                        }
                    },
                )
                // keep-alive pings while connected
                val pinger = launch {
                    // Holds the socket made for this attempt, so a later socket is never pinged by
                    // an old pinger.
                    val s = ws ?: return@launch
                    while (isActive) {
                        delay(30_000)
                        // OkHttp's send returns false once the socket is closing or closed, which
                        // ends the pinger.
                        if (!s.send("ping")) break
                    }
                }
                latch.await()
                pinger.cancel()
                _state.value = State.DISCONNECTED

                // Closed for auth: check the session is still valid before reconnecting.
                if (closedCode == 4401) {
                    // Only an ApiException with HTTP 401 counts as an ended session; any other
                    // result keeps reconnecting.
                    val stillValid = try {
                        client.call { aliveCheck() }
                        true
                    } catch (e: ApiException) {
                        e.http != 401
                    } catch (e: Exception) {
                        true // any other failure: assume still valid
                    }
                    if (!stillValid) {
                        onSessionEnded()
                        return@launch
                    }
                    // After an auth close that passes the check, the wait is 1 s, and the next one
                    // is 2 s.
                    backoff = 1_000
                }
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(60_000L)
            }
        }
    }

    // Cancels the loop before closing with the normal code 1000, so the close does not lead to a
    // reconnect.
    fun stop() {
        loop?.cancel()
        loop = null
        ws?.close(1000, null)
        ws = null
        _state.value = State.DISCONNECTED
    }

    internal suspend fun handle(text: String) {
        if (text == "pong") return
        // Frames that fail to decode are dropped without any error.
        val ev = try {
            client.json.decodeFromString(WsEvent.serializer(), text)
        } catch (e: Throwable) {
            return
        }
        val d = ev.data
        // true when this very device caused the event
        val mine = ev.originDeviceId.isNotEmpty() && ev.originDeviceId == deviceId()
        try {
            when (ev.type) {
                "hello" -> sync.syncNow()
                "customer.created", "customer.updated", "customer.deleted" -> {
                    // The same path covers create, update and delete: with a customer object it is
                    // applied as it is, and without one a full pull runs.
                    val cust = d?.get("customer")
                    if (cust != null) {
                        sync.applyCustomer(client.json.decodeFromJsonElement(CustomerOut.serializer(), cust))
                    } else {
                        sync.pullAll()
                    }
                }
                "transaction.created", "transaction.voided" -> {
                    // The transaction is applied before the customer, and a missing transaction is
                    // skipped.
                    d?.get("transaction")?.let {
                        sync.applyTx(client.json.decodeFromJsonElement(TxOut.serializer(), it))
                    }
                    val cust = d?.get("customer")
                    if (cust != null) {
                        sync.applyCustomer(client.json.decodeFromJsonElement(CustomerOut.serializer(), cust))
                    } else {
                        sync.pullAll()
                    }
                    // Only the device that caused the transaction gets the announce callback.
                    if (mine) announce(d)
                }
                "transaction.updated" -> {
                    val txJson = d?.get("transaction")
                    if (txJson != null) {
                        sync.applyTx(client.json.decodeFromJsonElement(TxOut.serializer(), txJson))
                    }
                }
                "card.scanned" -> {
                    d?.get("customer")?.let {
                        sync.applyCustomer(client.json.decodeFromJsonElement(CustomerOut.serializer(), it))
                    }
                    // A missing card ends handling here, after any customer in the same event has
                    // been applied.
                    val card = d?.get("card") ?: return
                    sync.applyCard(client.json.decodeFromJsonElement(CardOut.serializer(), card))
                }
                "dispute.created", "dispute.updated", "notification" -> onNotification()
                "device.logged_out" -> {
                    // ignored
                }
                "shop.suspended" -> { /* ignored */ }
                "features.changed" -> {
                    // A missing or non-object features entry is ignored; any value that is not the
                    // boolean true becomes false.
                    val feats = (d?.get("features") as? JsonObject) ?: return
                    onFeatures(feats.mapValues { (it.value as? JsonPrimitive)
                        ?.booleanOrNull == true })
                }
                "daily.summary" -> onDailySummary(d)
                else -> sync.pullAll()
            }
        } catch (e: Exception) {
            // a failing event is dropped
        }
    }

    // Does nothing without an announce object. Example: {"amount":5,"note":{}} gives amount "5"
    // and note "", because values that are not primitives become empty strings. txUuid is null
    // when the transaction or its transaction_uuid is missing.
    private fun announce(d: JsonObject?) {
        val fields = (d?.get("announce") as? JsonObject)
            ?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: "" } ?: return
        val txUuid = ((d?.get("transaction") as? JsonObject)
            ?.get("transaction_uuid") as? JsonPrimitive)
            ?.contentOrNull
        onAnnounce(fields, txUuid)
    }
}
