/*
 * STAND-IN for the shop's backend server (the app calls <base>/api/v1/..., net/Api.kt; plus
 * auth/refresh, photo downloads under /uploads and the /ws WebSocket). A small working server on
 * OkHttp's MockWebServer: shops, users, sessions, customers, cards, entries, catalog, faces and
 * voice training live in memory, and it computes the results itself (balances UDHAR - JAMA in
 * whole rupees, idempotent push, the shop-wide pull cursor with paging, card states and SK1 QR
 * payloads, lookups, the error codes the client reacts to) and sends the WebSocket events that
 * sync/LiveSocket handles. Sign-in code delivery is a stand-in: the code is printed and kept for
 * lastCode(mobile); so is a customer's code for a manual entry (manualCode(customerId)), whose
 * token is checked when the entry is pushed. The AI voice endpoints are plain stand-ins: they read
 * the text they receive with the app's own parsers (a voice turn has no recogniser here, so only
 * its device text), and keep the conversations posted.
 *
 * Use: val s = BackendStub().start(); System.setProperty("backend.url", s.url)
 *      val shop = s.addShop("Shop", "9876543210"); ... s.stop()
 */
package tech.jaldaza.smartkhata.stub

import java.net.InetAddress
import java.security.MessageDigest
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import tech.jaldaza.smartkhata.core.BasicIntent
import tech.jaldaza.smartkhata.core.CardQr
import tech.jaldaza.smartkhata.core.ItemParser
import tech.jaldaza.smartkhata.core.Uid
import tech.jaldaza.smartkhata.net.*

class BackendStub : Dispatcher() {
    class Err(val http: Int, val code: String) : Exception(code)

    class Shop(val id: String, var name: String, var ownerName: String, var language: String) {
        var address = ""; var photoUrl = ""; var lat: Double? = null; var lng: Double? = null
        var upiId = ""; var upiName = ""; var creditLimitMode = "block"; var reminderDays = 15
        var summaryTime = "21:00"; var summaryEmail = false; var isTester = false
        val features = FEATURES.associateWith { true }.toMutableMap()
        var seq = 0L
        val catalog = mutableListOf<CatalogDto>()
        val faces = linkedMapOf<String, FaceRow>()
        var trainingVersion = 0
        val aliases = linkedMapOf<String, MutableSet<String>>()
        val phrases = mutableListOf<TrainingPhrase>()
        val commands = mutableListOf<TrainingCommand>()
        val taught = mutableListOf<TaughtPhrase>()
        fun out() = ShopOut(id, name, ownerName, language, "active", address, photoUrl, lat, lng, isTester,
            upiId, upiName, creditLimitMode, reminderDays, summaryTime, summaryEmail)
    }

    class User(val id: String, val mobile: String, var name: String, var email: String? = null) {
        var needsEmail = false
    }

    data class Member(val shopId: String, val userId: String, val role: String) {
        var active = true; var dailyLimit = 0L
    }

    class Session(val user: User, val shopId: String, val role: String, val deviceId: String, val deviceName: String) {
        var access = token(); var refresh = token()
    }

    class Customer(val id: String, val shopId: String, val clientUuid: String?, var name: String) {
        var mobile = ""; var photoUrl = ""; var udharLimit = 0L; var isBlocked = false; var deleted = false
        var email = ""; var emailVerified = false; var remindersEnabled = true; var seq = 0L
        val createdAtMs = System.currentTimeMillis()
    }

    class Card(val id: String, val shopId: String, val customerId: String, val uid: String?, val qr: String) {
        var status = "active"; var seq = 0L
        fun out() = CardOut(id, customerId, uid, status, qr, seq)
    }

    class Tx(val id: String, val uuid: String, val shopId: String, val customerId: String, val type: String,
             val amount: Long, val note: String, val atMs: Long, val deviceId: String, val userName: String,
             val deviceName: String, val entryMode: String, val cardId: String?) {
        var voided = false; var photoUrl = ""; var seq = 0L
        fun out() = TxOut(id, uuid, customerId, type, amount, note, atMs, deviceId, voided, seq, entryMode,
            photoUrl, userName = userName, deviceName = deviceName, cardId = cardId)
    }

    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true; encodeDefaults = true }
    private val server = MockWebServer()
    private val lock = Any()

    val shops = linkedMapOf<String, Shop>()
    val users = linkedMapOf<String, User>()          // by mobile
    val members = mutableListOf<Member>()
    val sessions = mutableListOf<Session>()
    val customers = linkedMapOf<String, Customer>()
    val cards = linkedMapOf<String, Card>()
    val txs = linkedMapOf<String, Tx>()
    private val codes = mutableMapOf<String, String>()
    private val emailCodes = mutableMapOf<String, Pair<String, String>>()   // customer id -> email, code
    private val regTokens = mutableMapOf<String, String>()      // token -> mobile
    private val selTokens = mutableMapOf<String, String>()      // token -> mobile
    private val uploads = mutableMapOf<String, ByteArray>()
    private val sockets = CopyOnWriteArrayList<Pair<Session, WebSocket>>()
    private val faults = mutableListOf<Triple<String, Int, String>>()
    private val secret = token()
    private val manualCodes = mutableMapOf<String, String>()     // customer id -> code
    private val otpTokens = mutableMapOf<String, String>()       // manual-entry token -> customer id
    /** Voice conversations posted by the app. */
    val conversations = CopyOnWriteArrayList<ConversationIn>()

    /** Every request seen, as "METHOD /path?query". */
    val calls = CopyOnWriteArrayList<String>()
    /** Every WebSocket frame sent, as its text. */
    val sent = CopyOnWriteArrayList<String>()
    /** While true every connection is cut off (open sockets too): the client sees an IOException. */
    @Volatile var offline = false
        set(v) { field = v; if (v) sockets.forEach { it.second.close(1001, "offline") } }

    // ---------------------------------------------------------------- lifecycle and seeding

    /** Starts on a loopback port (0 = any free port). */
    fun start(port: Int = 0): BackendStub {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("[backend-stub] listening on $url")
        return this
    }

    fun stop() {
        sockets.forEach { it.second.close(1001, "stop") }
        server.shutdown()
    }

    /** The base URL the app takes (Prefs.baseUrl / system property backend.url). */
    val url: String get() = "http://127.0.0.1:${server.port}/api/v1"

    fun addShop(name: String, ownerMobile: String, ownerName: String = "Owner"): String = synchronized(lock) {
        val shop = Shop(UUID.randomUUID().toString(), name, ownerName, "hi").also { shops[it.id] = it }
        members += Member(shop.id, user(ownerMobile, ownerName).id, "owner")
        shop.id
    }

    fun addMember(shopId: String, mobile: String, name: String = "Staff", role: String = "staff") = synchronized(lock) {
        members += Member(shopId, user(mobile, name).id, role)
    }

    /** The number's sign-in answers EMAIL_REQUIRED until an email is sent with it. */
    fun requireEmail(mobile: String) = synchronized(lock) { user(mobile, "").needsEmail = true }

    /** The last sign-in code made for this number. */
    fun lastCode(mobile: String): String? = synchronized(lock) { codes[mobile] }

    /** The last manual-entry code made for this customer. */
    fun manualCode(customerId: String): String? = synchronized(lock) { manualCodes[customerId] }

    /** The last email-change code made for this customer. */
    fun lastEmailCode(customerId: String): String? = synchronized(lock) { emailCodes[customerId]?.second }

    fun addCustomer(shopId: String, name: String, mobile: String = "", limit: Long = 0, cardUid: String? = null): String =
        synchronized(lock) {
            val c = newCustomer(shops.getValue(shopId), null, name, mobile, limit, null)
            issueCard(c, cardUid?.let { Uid.normalize(it) })
            c.id
        }

    /** An entry made on another device ([device] is its id); open sockets hear of it. */
    fun addEntry(shopId: String, customerId: String, type: String, amount: Long, atMs: Long = System.currentTimeMillis(),
                 device: String = ""): String =
        synchronized(lock) {
            val t = Tx(UUID.randomUUID().toString(), UUID.randomUUID().toString(), shopId, customerId, type, amount, "",
                atMs, device, "Owner", "", "", null)
            t.seq = ++shops.getValue(shopId).seq
            txs[t.id] = t
            broadcast(shopId, "transaction.created", txEvent(t, customers.getValue(customerId), balance(customerId)), device)
            t.id
        }

    fun balance(customerId: String): Long = synchronized(lock) {
        txs.values.filter { it.customerId == customerId && !it.voided }
            .sumOf { if (it.type == "UDHAR") it.amount else -it.amount }
    }

    fun cardsOf(customerId: String): List<Card> = synchronized(lock) { cards.values.filter { it.customerId == customerId } }

    fun setFeature(shopId: String, key: String, on: Boolean) {
        val f = synchronized(lock) { shops.getValue(shopId).features.also { it[key] = on }.toMap() }
        broadcast(shopId, "features.changed", buildJsonObject { putJsonObject("features") { f.forEach { (k, v) -> put(k, v) } } })
    }

    fun teachPhrase(shopId: String, spoken: String, action: String) = synchronized(lock) {
        shops.getValue(shopId).taught += TaughtPhrase(spoken, action)
    }

    class Dispute(val id: String, val shopId: String, val customerId: String, val txId: String?, val note: String) {
        var status = "open"; var resolutionNote = ""; val createdAt = java.time.Instant.now().toString()
    }
    class Note(val id: String, val shopId: String, val title: String, val body: String) {
        var read = false; val createdAt = java.time.Instant.now().toString()
    }
    val disputes = linkedMapOf<String, Dispute>()
    val notes = linkedMapOf<String, Note>()

    /** A customer disputes an entry (or their balance, with no [txId]); open sockets hear of it. */
    fun addDispute(shopId: String, customerId: String, txId: String?, note: String): String =
        synchronized(lock) { Dispute(UUID.randomUUID().toString(), shopId, customerId, txId, note).also { disputes[it.id] = it }.id }
            .also { broadcast(shopId, "dispute.created") }

    /** A notice for the shop's inbox; open sockets hear of it. */
    fun addNotification(shopId: String, title: String, body: String = ""): String =
        synchronized(lock) { Note(UUID.randomUUID().toString(), shopId, title, body).also { notes[it.id] = it }.id }
            .also { broadcast(shopId, "notification") }

    /** Makes the next request whose path contains [path] fail with [http] and error [code]. */
    fun failNext(path: String, http: Int, code: String) = synchronized(lock) { faults += Triple(path, http, code) }

    /** Access tokens stop working (refresh tokens still do); open sockets close with 4401. */
    fun expireAccessTokens() {
        synchronized(lock) { sessions.forEach { it.access = token() } }
        sockets.forEach { it.second.close(4401, "auth") }
    }

    /** Sends one event to every socket of the shop. */
    fun broadcast(shopId: String, type: String, data: JsonObject? = null, origin: String = "") {
        val text = json.encodeToString(WsEvent.serializer(), WsEvent(type, origin, data))
        sent += text
        sockets.filter { it.first.shopId == shopId }.forEach { it.second.send(text) }
    }

    // ---------------------------------------------------------------- dispatch

    override fun dispatch(request: RecordedRequest): MockResponse {
        calls += "${request.method} ${request.path}"
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/uploads/")) {
            val bytes = synchronized(lock) { uploads[path] } ?: return error(404, "NOT_FOUND")
            return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
        }
        if (path == "/api/v1/ws") return socket(url.queryParameter("token").orEmpty())
        return try {
            synchronized(lock) {
                faults.firstOrNull { path.contains(it.first) }?.let { faults -= it; throw Err(it.second, it.third) }
                route(request, request.method!!, path.removePrefix("/api/v1/").split("/"))
            }
        } catch (e: Err) {
            error(e.http, e.code)
        } catch (e: kotlinx.serialization.SerializationException) {
            error(400, "BAD_REQUEST")
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, "SERVER_ERROR")
        }
    }

    // While offline, this hands MockWebServer DISCONNECT_AT_START, so each new connection is
    // dropped before any request is read. When online, it falls back to Dispatcher's default peek,
    // which answers KEEP_OPEN.
    override fun peek(): MockResponse =
        if (offline) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) else super.peek()

    private fun route(r: RecordedRequest, m: String, p: List<String>): MockResponse {
        fun q(n: String) = r.requestUrl!!.queryParameter(n)
        fun at(vararg pat: String) = p.size == pat.size && pat.indices.all { pat[it] == "*" || pat[it] == p[it] }
        val body by lazy { r.body.readUtf8() }
        if (m == "POST" && at("auth", "shop", "otp")) return ok(otp(decode(OtpIn.serializer(), body)))
        if (m == "POST" && at("auth", "shop", "verify")) return ok(verify(decode(VerifyIn.serializer(), body), device(body)))
        if (m == "POST" && at("auth", "shop", "register")) return ok(register(decode(RegisterIn.serializer(), body), device(body)))
        if (m == "POST" && at("auth", "shop", "select")) return ok(select(decode(SelectIn.serializer(), body), device(body)))
        if (m == "POST" && at("auth", "refresh")) return ok(refresh(decode(RefreshIn.serializer(), body)))

        val s = session(r)
        val shop = shops.getValue(s.shopId)
        return when {
            m == "POST" && at("auth", "logout") -> {
                sessions -= s
                sockets.filter { it.first === s }.forEach { it.second.close(4401, "logout") }
                ok(Ok())
            }
            m == "GET" && at("sync", "pull") ->
                ok(pull(shop, q("since")?.toLong() ?: 0, q("limit")?.toInt() ?: 1000, q("from_ms")?.toLong()))
            m == "POST" && at("sync", "push") -> ok(push(shop, s, decode(PushIn.serializer(), body)))
            m == "GET" && at("shop", "profile") -> ok(ShopOne(shop = shop.out()))
            m == "PATCH" && at("shop", "profile") -> ok(patchShop(shop, decode(ShopProfilePatch.serializer(), body)))
            m == "POST" && at("shop", "profile", "photo") -> {
                shop.photoUrl = upload(r)
                shopChanged(shop)
                ok(ShopOne(shop = shop.out()))
            }
            m == "GET" && at("shop", "features") -> ok(FeaturesOut(shop.isTester, shop.features.toMap()))
            m == "GET" && at("shop", "cards", "lookup") -> ok(lookup(shop, q("uid"), q("qr")))
            m == "POST" && at("shop", "customers") -> ok(createCustomer(shop, decode(CustomerCreateIn.serializer(), body)))
            m == "PATCH" && at("shop", "customers", "*") ->
                ok(patchCustomer(customer(shop, p[2]), decode(CustomerPatch.serializer(), body)))
            m == "DELETE" && at("shop", "customers", "*") -> {
                val c = customer(shop, p[2])
                c.deleted = true
                c.seq = ++shop.seq
                broadcast(shop.id, "customer.deleted", custEvent(c))
                ok(Ok())
            }
            m == "POST" && at("shop", "customers", "*", "photo") -> {
                val c = customer(shop, p[2])
                c.photoUrl = upload(r)
                c.seq = ++shop.seq
                broadcast(shop.id, "customer.updated", custEvent(c))
                ok(CustomerOne(custOut(c), activeCard(c)?.out()))
            }
            m == "GET" && at("shop", "customers", "*", "transactions") -> {
                val c = customer(shop, p[2])
                val from = q("from_ms")?.toLong() ?: Long.MIN_VALUE; val to = q("to_ms")?.toLong() ?: Long.MAX_VALUE
                ok(TxPage(txs.values.filter { it.customerId == c.id && it.atMs >= from && it.atMs < to }
                    .sortedByDescending { it.atMs }.drop(q("offset")?.toInt() ?: 0).take(q("limit")?.toInt() ?: 500).map { it.out() }))
            }
            m == "GET" && at("shop", "customers", "*", "upi") -> {
                val c = customer(shop, p[2])
                if (shop.upiId.isBlank()) throw Err(400, "UPI_NOT_SET")
                val due = balance(c.id).coerceAtLeast(0)
                fun e(v: String) = java.net.URLEncoder.encode(v, "UTF-8").replace("+", "%20")
                ok(UpiOut("upi://pay?pa=${e(shop.upiId)}&pn=${e(shop.upiName.ifBlank { shop.name })}&am=$due&cu=INR", due, balance(c.id)))
            }
            m == "POST" && at("shop", "customers", "*", "email-otp") -> {
                val c = customer(shop, p[2])
                val email = decode(EmailIn.serializer(), body).email.trim()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Err(400, "INVALID_EMAIL")
                val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
                emailCodes[c.id] = email to code
                println("[backend-stub] email code for $email: $code")
                ok(OtpOut(true, true, "email", email, 300))
            }
            m == "POST" && at("shop", "customers", "*", "email-otp", "verify") -> {
                val c = customer(shop, p[2])
                val (email, code) = emailCodes[c.id] ?: throw Err(400, "INVALID_CODE")
                if (decode(CodeIn.serializer(), body).code.trim() != code) throw Err(400, "INVALID_CODE")
                emailCodes.remove(c.id)
                c.email = email; c.emailVerified = true
                c.seq = ++shop.seq
                broadcast(shop.id, "customer.updated", custEvent(c))
                ok(CustomerOne(custOut(c), activeCard(c)?.out()))
            }
            m == "GET" && at("shop", "customers", "*", "statement.pdf") -> {
                val c = customer(shop, p[2])
                val month = java.time.YearMonth.parse(q("month") ?: throw Err(400, "INVALID_MONTH"))
                MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(statement(shop, c, month)))
            }
            m == "POST" && at("shop", "customers", "*", "cards") -> {
                val c = customer(shop, p[2])
                val uid = decode(CardIn.serializer(), body).uid?.let { Uid.normalize(it) ?: throw Err(400, "INVALID_UID") }
                ok(CardOne(issueCard(c, uid, strict = true)!!.out()))
            }
            m == "POST" && at("shop", "cards", "*", "block") -> ok(CardOne(cardState(shop, p[2], "blocked").out()))
            m == "POST" && at("shop", "cards", "*", "unblock") -> ok(CardOne(cardState(shop, p[2], "active").out()))
            m == "POST" && at("shop", "cards", "*", "replace") -> {
                val old = card(shop, p[2])
                val inp = decode(ReplaceIn.serializer(), body)
                val uid = inp.newUid?.let { Uid.normalize(it) ?: throw Err(400, "INVALID_UID") }
                val new = issueCard(customers.getValue(old.customerId), uid, strict = true)!!
                ok(ReplaceOut(old.out(), new.out()))
            }
            m == "POST" && at("shop", "transactions", "*", "undo") -> ok(void(shop, tx(shop, p[2])))
            m == "POST" && at("shop", "transactions", "*", "void") -> ok(void(shop, tx(shop, p[2])))
            m == "POST" && at("shop", "transactions", "*", "photo") -> {
                if (shop.features["entry_note_photo"] != true) throw Err(403, "FEATURE_DISABLED")
                val t = tx(shop, p[2])
                t.photoUrl = upload(r)
                t.seq = ++shop.seq
                broadcast(shop.id, "transaction.updated", buildJsonObject { put("transaction", enc(TxOut.serializer(), t.out())) })
                ok(UrlOut(t.photoUrl))
            }
            m == "GET" && at("shop", "catalog") -> {
                val since = q("since_ms")?.toLong()
                ok(CatalogList(if (since == null) shop.catalog.filter { !it.isDeleted } else shop.catalog.filter { it.updatedAtMs > since }))
            }
            m == "PUT" && at("shop", "catalog") -> ok(CatalogOne(putCatalog(shop, decode(CatalogIn.serializer(), body))))
            m == "DELETE" && at("shop", "catalog", "*") -> {
                val i = shop.catalog.indexOfFirst { it.id == p[2] && !it.isDeleted }
                if (i < 0) throw Err(404, "NOT_FOUND")
                shop.catalog[i] = shop.catalog[i].copy(isDeleted = true, updatedAtMs = catalogStamp(shop))
                ok(Ok())
            }
            m == "GET" && at("shop", "faces") -> {
                val since = q("since_ms")?.toLong() ?: 0
                ok(FaceList(items = shop.faces.values.filter { it.updatedMs > since }))
            }
            m == "PUT" && at("shop", "faces") -> ok(FaceList(items = decode(FacePushIn.serializer(), body).items.map { f ->
                f.copy(updatedMs = maxOf(f.updatedMs, System.currentTimeMillis())).also { shop.faces[f.customerKey] = it }
            }))
            m == "GET" && at("shop", "voice", "training") -> {
                val since = q("since_version")?.toInt() ?: 0
                val v = shop.trainingVersion
                ok(if (since >= v) VoiceTrainingOut(true, v) else VoiceTrainingOut(false, v, VoiceTraining(v,
                    shop.aliases.map { (k, sp) -> TrainingAlias(k, sp.toList()) }, shop.phrases.toList(), shop.commands.toList())))
            }
            m == "POST" && at("shop", "voice", "learn") -> {
                val l = decode(VoiceLearnIn.serializer(), body)
                l.items.filter { it.spoken.isNotBlank() && it.name.isNotBlank() }
                    .forEach { shop.aliases.getOrPut(it.name) { linkedSetOf() } += it.spoken }
                l.phrases.filter { it.spoken.isNotBlank() }.forEach { shop.phrases += TrainingPhrase(it.spoken, it.intent, l.language) }
                l.commands.filter { it.spoken.isNotBlank() }.forEach { shop.commands += TrainingCommand(it.spoken, it.command, l.language) }
                shop.trainingVersion++
                ok(Ok())
            }
            m == "POST" && at("shop", "customers", "*", "manual-otp") -> ok(manualOtp(customer(shop, p[2])))
            m == "POST" && at("shop", "customers", "*", "manual-otp", "verify") ->
                ok(manualVerify(customer(shop, p[2]), decode(CodeIn.serializer(), body)))
            m == "POST" && at("shop", "voice", "understand") ->
                ok(UnderstandOut(true, "stub", understand(decode(UnderstandIn.serializer(), body).transcripts.firstOrNull().orEmpty())))
            m == "POST" && at("shop", "voice", "turn") -> ok(voiceTurn(r))
            m == "POST" && at("shop", "voice", "conversation") -> {
                conversations += decode(ConversationIn.serializer(), body)
                ok(Ok())
            }
            m == "GET" && at("shop", "voice", "phrases") -> {
                val v = shop.taught.size.toString()
                ok(if (q("since") == v) TaughtPhrasesOut(true, v) else TaughtPhrasesOut(false, v, shop.taught.toList()))
            }
            m == "GET" && at("shop", "reports", "summary") -> ok(summary(shop))
            m == "GET" && at("shop", "reports", "daily-summary") -> ok(DaySummaryOut(daySummary(shop)))
            m == "GET" && at("shop", "reports", "top-dues") ->
                ok(DueList(dues(shop, q("sort") == "oldest", 0).take(q("limit")?.toInt() ?: 20)))
            m == "GET" && at("shop", "reports", "reminders") ->
                ok(DueList(dues(shop, true, q("days")?.toInt() ?: shop.reminderDays).filter { it.customer.remindersEnabled }))
            m == "GET" && at("shop", "disputes") -> ok(DisputeList(disputes.values.reversed()
                .filter { it.shopId == shop.id && (q("status") == null || it.status == q("status")) }.map { d ->
                    val c = customers.getValue(d.customerId)
                    DisputeOut(d.id, d.note, d.status, d.resolutionNote, d.createdAt,
                        DisputeCustomer(c.id, c.name, c.mobile, c.photoUrl), d.txId?.let { txs[it]?.out() })
                }))
            m == "POST" && at("shop", "disputes", "*", "resolve") -> {
                val d = disputes[p[2]]?.takeIf { it.shopId == shop.id } ?: throw Err(404, "NOT_FOUND")
                decode(ResolveIn.serializer(), body).let { d.status = it.status; d.resolutionNote = it.note }
                broadcast(shop.id, "dispute.updated")
                ok(Ok())
            }
            m == "GET" && at("shop", "notifications") -> ok(InboxList(notes.values.reversed().filter { it.shopId == shop.id }
                .map { InboxRow(it.id, it.title, it.body, it.createdAt, it.read) }))
            m == "POST" && at("shop", "notifications", "*", "read") -> {
                (notes[p[2]]?.takeIf { it.shopId == shop.id } ?: throw Err(404, "NOT_FOUND")).read = true
                ok(Ok())
            }
            m == "GET" && at("shop", "staff") ->
                ok(StaffList(members.filter { it.shopId == shop.id && it.role == "staff" }.map { staffOut(it) }))
            m == "POST" && at("shop", "staff") -> {
                val b = decode(StaffIn.serializer(), body)
                val mobile = b.mobile.filter { it.isDigit() }.takeLast(10)
                if (mobile.length != 10) throw Err(400, "INVALID_MOBILE")
                val u = user(mobile, b.name.trim())
                if (members.any { it.shopId == shop.id && it.userId == u.id }) throw Err(409, "ALREADY_MEMBER")
                members += Member(shop.id, u.id, "staff")
                ok(Ok())
            }
            m == "PATCH" && at("shop", "staff", "*") -> {
                val mem = staff(shop, p[2])
                decode(StaffPatch.serializer(), body).let { b ->
                    b.isActive?.let { mem.active = it }; b.dailyUdharLimit?.let { mem.dailyLimit = it }
                }
                ok(Ok())
            }
            m == "DELETE" && at("shop", "staff", "*") -> {
                val mem = staff(shop, p[2])
                members -= mem
                endSessions(sessions.filter { it.shopId == shop.id && it.user.id == mem.userId })
                ok(Ok())
            }
            m == "GET" && at("shop", "devices") -> ok(DeviceList(sessions.filter { it.shopId == shop.id }.distinctBy { it.deviceId }
                .map { DeviceRow(it.deviceId, it.deviceId, it.deviceName, UserOut(it.user.id, it.user.name, it.user.mobile, it.user.email, it.role),
                    isCurrent = it.deviceId == s.deviceId) }))
            m == "POST" && at("shop", "devices", "*", "logout") -> {
                endSessions(sessions.filter { it.shopId == shop.id && it.deviceId == p[2] })
                ok(Ok())
            }
            else -> throw Err(404, "NOT_FOUND")
        }
    }

    // ---------------------------------------------------------------- auth

    private fun otp(b: OtpIn): OtpOut {
        val mobile = b.mobile.filter { it.isDigit() }.takeLast(10)
        if (mobile.length != 10) throw Err(400, "INVALID_MOBILE")
        val u = users[mobile]
        if (u?.needsEmail == true && b.email.isNullOrBlank() && u.email.isNullOrBlank()) throw Err(400, "EMAIL_REQUIRED")
        if (!b.email.isNullOrBlank()) user(mobile, "").email = b.email
        val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        codes[mobile] = code
        println("[backend-stub] sign-in code for $mobile: $code")
        val viaEmail = u?.needsEmail == true
        return OtpOut(true, u != null && members.any { it.userId == u.id }, if (viaEmail) "email" else "sms",
            if (viaEmail) users.getValue(mobile).email.orEmpty() else "******" + mobile.takeLast(4), 300)
    }

    private fun verify(b: VerifyIn, dev: Pair<String, String>): AuthOut {
        val mobile = b.mobile.filter { it.isDigit() }.takeLast(10)
        if (codes[mobile] == null || codes[mobile] != b.code.trim()) throw Err(400, "INVALID_CODE")
        codes.remove(mobile)
        val u = user(mobile, "")
        val mine = members.filter { it.userId == u.id }
        return when {
            b.newShop || mine.isEmpty() ->
                AuthOut("registration_required", registrationToken = token().also { regTokens[it] = mobile })
            mine.size == 1 -> login(u, mine[0], dev)
            else -> AuthOut("choose_shop", selectionToken = token().also { selTokens[it] = mobile },
                shops = mine.map { ShopChoice(it.shopId, shops.getValue(it.shopId).name, it.role) })
        }
    }

    private fun register(b: RegisterIn, dev: Pair<String, String>): AuthOut {
        val mobile = regTokens.remove(b.registrationToken) ?: throw Err(400, "INVALID_TOKEN")
        if (b.shopName.isBlank()) throw Err(400, "INVALID_NAME")
        val u = user(mobile, b.ownerName)
        if (u.name.isBlank()) u.name = b.ownerName
        val shop = Shop(UUID.randomUUID().toString(), b.shopName.trim(), b.ownerName.trim(), b.language.ifBlank { "hi" })
        shops[shop.id] = shop
        return login(u, Member(shop.id, u.id, "owner").also { members += it }, dev)
    }

    private fun select(b: SelectIn, dev: Pair<String, String>): AuthOut {
        val mobile = selTokens.remove(b.selectionToken) ?: throw Err(400, "INVALID_TOKEN")
        val u = users.getValue(mobile)
        return login(u, members.firstOrNull { it.userId == u.id && it.shopId == b.shopId } ?: throw Err(403, "NOT_MEMBER"), dev)
    }

    private fun login(u: User, m: Member, dev: Pair<String, String>): AuthOut {
        val s = Session(u, m.shopId, m.role, dev.first, dev.second).also { sessions += it }
        val shop = shops.getValue(m.shopId)
        return AuthOut("logged_in", s.access, s.refresh, user = UserOut(u.id, u.name, u.mobile, u.email, m.role),
            shop = shop.out(), features = shop.features.toMap())
    }

    private fun refresh(b: RefreshIn): TokensOut {
        val s = sessions.firstOrNull { it.refresh == b.refreshToken } ?: throw Err(401, "INVALID_REFRESH")
        s.access = token(); s.refresh = token()
        return TokensOut(s.access, s.refresh)
    }

    private fun session(r: RecordedRequest): Session {
        val t = r.getHeader("Authorization")?.removePrefix("Bearer ")
        return sessions.firstOrNull { it.access == t } ?: throw Err(401, "UNAUTHORIZED")
    }

    private fun manualOtp(c: Customer): OtpOut {
        if (c.mobile.isBlank() && c.email.isBlank()) throw Err(400, "NO_CONTACT")
        val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        manualCodes[c.id] = code
        println("[backend-stub] manual entry code for ${c.name}: $code")
        val sms = c.mobile.isNotBlank()
        return OtpOut(true, true, if (sms) "sms" else "email", if (sms) "******" + c.mobile.takeLast(4) else c.email, 300)
    }

    private fun manualVerify(c: Customer, b: CodeIn): OtpTokenOut {
        if (manualCodes[c.id] == null || manualCodes[c.id] != b.code.trim()) throw Err(400, "INVALID_CODE")
        manualCodes.remove(c.id)
        return OtpTokenOut(token().also { otpTokens[it] = c.id }, 600)
    }

    /** device_id and name of the DeviceIn in a sign-in body. */
    private fun device(body: String): Pair<String, String> {
        val d = json.parseToJsonElement(body).jsonObject["device"] as? JsonObject
        return (d?.get("device_id")?.jsonPrimitive?.content ?: "") to (d?.get("name")?.jsonPrimitive?.content ?: "")
    }

    private fun user(mobile: String, name: String) = users.getOrPut(mobile) { User(UUID.randomUUID().toString(), mobile, name) }

    // ---------------------------------------------------------------- voice

    /** What the AI would make of [text]: read with the app's own parsers. */
    private fun understand(text: String): VoiceResultDto {
        val r = BasicIntent.read(text)
        val p = ItemParser.parse(text)
        val intent = when {
            r.isCancel -> "cancel"
            r.isYes -> "yes"
            r.isNo -> "no"
            r.done -> "done"
            r.type == "JAMA" -> "jama"
            r.type == "UDHAR" || p.items.isNotEmpty() -> "udhar"
            else -> "unclear"
        }
        return VoiceResultDto(intent, p.items.map {
            VoiceItemDto(it.name, (it.qtyMilli ?: 1000L) / 1000.0, it.unit.orEmpty(), lineTotalPaise = it.totalPaise ?: 0L,
                needsPrice = it.totalPaise == null)
        }, p.total ?: 0L)
    }

    /** A recorded turn: no recogniser here, so the transcript is the meta part's device text. */
    private fun voiceTurn(r: RecordedRequest): VoiceTurnOut {
        val boundary = r.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw Err(400, "AUDIO_REQUIRED")
        var meta: VoiceTurnMeta? = null
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"meta\"") == true)
                    meta = decode(VoiceTurnMeta.serializer(), part.body.readUtf8())
            }
        }
        val text = meta?.deviceText.orEmpty()
        val u = understand(text)
        return VoiceTurnOut(true, "stub", text, VoiceTurnResult(u.intent, u.items, u.amountPaise), UUID.randomUUID().toString())
    }

    // ---------------------------------------------------------------- sync

    private fun pull(shop: Shop, since: Long, limit: Int, fromMs: Long?): PullOut {
        val rows = (customers.values.filter { it.shopId == shop.id }.map { it.seq to it } +
            cards.values.filter { it.shopId == shop.id }.map { it.seq to it } +
            txs.values.filter { it.shopId == shop.id }.map { it.seq to it })
            .filter { it.first > since }.sortedBy { it.first }
        val page = rows.take(limit.coerceIn(1, 1000))
        val items = page.map { it.second }
        return PullOut(
            items.filterIsInstance<Customer>().map { custOut(it) },
            items.filterIsInstance<Card>().map { it.out() },
            // Older entries are left out of a restore, but the cursor still moves past them.
            items.filterIsInstance<Tx>().filter { fromMs == null || it.atMs >= fromMs }.map { it.out() },
            page.lastOrNull()?.first ?: since, rows.size > page.size, shop.out(), shop.features.toMap(), shop.trainingVersion,
        )
    }

    private fun push(shop: Shop, s: Session, b: PushIn): PushOut {
        val accC = mutableListOf<Accepted>(); val accT = mutableListOf<Accepted>()
        val rejected = mutableListOf<Rejected>(); val warnings = mutableListOf<Warning>()
        val touched = linkedSetOf<Customer>()
        for (pc in b.customers) {
            if (pc.name.isBlank()) { rejected += Rejected(clientUuid = pc.clientUuid, error = "INVALID_NAME"); continue }
            val c = customers.values.firstOrNull { it.shopId == shop.id && it.clientUuid == pc.clientUuid }
                ?: newCustomer(shop, pc.clientUuid, pc.name, pc.mobile, pc.udharLimit, pc.email).also {
                    it.isBlocked = pc.isBlocked
                    issueCard(it, null)
                    broadcast(shop.id, "customer.created", custEvent(it), s.deviceId)
                }
            accC += Accepted(id = c.id, clientUuid = pc.clientUuid)
            touched += c
        }
        for (pt in b.transactions) {
            val known = txs.values.firstOrNull { it.shopId == shop.id && it.uuid == pt.transactionUuid }
            if (known != null) {
                accT += Accepted(pt.transactionUuid, known.id); touched += customers.getValue(known.customerId); continue
            }
            val c = customers.values.firstOrNull {
                it.shopId == shop.id && !it.deleted && (it.id == pt.customerId || (pt.customerId == null && it.clientUuid == pt.customerClientUuid))
            }
            val err = when {
                c == null -> "CUSTOMER_NOT_FOUND"
                pt.type != "UDHAR" && pt.type != "JAMA" -> "INVALID_TYPE"
                pt.amount <= 0 -> "INVALID_AMOUNT"
                c.isBlocked -> "CUSTOMER_BLOCKED"
                pt.otpToken != null && otpTokens.remove(pt.otpToken) != c.id -> "OTP_INVALID"
                else -> null
            }
            if (err != null) { rejected += Rejected(pt.transactionUuid, error = err); continue }
            val t = Tx(UUID.randomUUID().toString(), pt.transactionUuid, shop.id, c!!.id, pt.type, pt.amount, pt.note,
                pt.clientCreatedAtMs, s.deviceId, s.user.name, s.deviceName, pt.entryMode.orEmpty(), pt.cardId)
            t.photoUrl = pt.photoUrl
            t.seq = ++shop.seq
            txs[t.id] = t
            accT += Accepted(pt.transactionUuid, t.id)
            touched += c
            val bal = balance(c.id)
            if (t.type == "UDHAR" && c.udharLimit > 0 && bal > c.udharLimit) warnings += Warning(t.uuid, "OVER_LIMIT")
            broadcast(shop.id, "transaction.created", txEvent(t, c, bal), s.deviceId)
        }
        return PushOut(accC, accT, rejected, warnings, touched.associate { it.id to balance(it.id) })
    }

    private fun void(shop: Shop, t: Tx): TxResult {
        if (!t.voided) {
            t.voided = true
            t.seq = ++shop.seq
            broadcast(shop.id, "transaction.voided", txEvent(t, customers.getValue(t.customerId), balance(t.customerId)))
        }
        return TxResult(t.out(), balance(t.customerId))
    }

    // ---------------------------------------------------------------- customers and cards

    private fun newCustomer(shop: Shop, clientUuid: String?, name: String, mobile: String, limit: Long, email: String?) =
        Customer(UUID.randomUUID().toString(), shop.id, clientUuid, name.trim()).also {
            it.mobile = mobile; it.udharLimit = limit; it.email = email.orEmpty(); it.seq = ++shop.seq
            customers[it.id] = it
        }

    private fun createCustomer(shop: Shop, b: CustomerCreateIn): CustomerOne {
        if (b.name.isBlank()) throw Err(400, "INVALID_NAME")
        customers.values.firstOrNull { it.shopId == shop.id && it.clientUuid == b.clientUuid }
            ?.let { return CustomerOne(custOut(it), activeCard(it)?.out()) }
        val c = newCustomer(shop, b.clientUuid, b.name, b.mobile, b.udharLimit, b.email)
        // A card uid that is malformed or already in use leaves the customer without a card.
        val uid = b.cardUid?.let { Uid.normalize(it) }
        val card = if (b.cardUid != null && (uid == null || inUse(shop, uid))) null else issueCard(c, uid)
        broadcast(shop.id, "customer.created", custEvent(c))
        return CustomerOne(custOut(c), card?.out())
    }

    private fun patchCustomer(c: Customer, p: CustomerPatch): CustomerOne {
        p.name?.let { if (it.isBlank()) throw Err(400, "INVALID_NAME"); c.name = it.trim() }
        p.mobile?.let { c.mobile = it }
        p.photoUrl?.let { c.photoUrl = it }
        p.udharLimit?.let { c.udharLimit = it }
        p.isBlocked?.let { c.isBlocked = it }
        p.remindersEnabled?.let { c.remindersEnabled = it }
        c.seq = ++shops.getValue(c.shopId).seq
        broadcast(c.shopId, "customer.updated", custEvent(c))
        return CustomerOne(custOut(c), activeCard(c)?.out())
    }

    /** A one-page PDF: shop, customer, the month's entries and the balance at its end, in whole rupees. */
    private fun statement(shop: Shop, c: Customer, month: java.time.YearMonth): ByteArray {
        val zone = java.time.ZoneId.of("Asia/Kolkata")
        val start = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val end = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val mine = txs.values.filter { it.customerId == c.id && !it.voided && it.atMs < end }.sortedBy { it.atMs }
        val lines = listOf(shop.name, "${c.name} ${c.mobile}", "Statement $month") +
            mine.filter { it.atMs >= start }.map {
                "${java.time.Instant.ofEpochMilli(it.atMs).atZone(zone).toLocalDate()}  ${it.type}  ${it.amount}  ${it.note}"
            } + "Balance ${mine.sumOf { if (it.type == "UDHAR") it.amount else -it.amount }}"
        val text = lines.mapIndexed { i, l ->
            "BT /F1 12 Tf 50 ${800 - 18 * i} Td (${l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        }.joinToString("\n")
        val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.toByteArray().size} >>\nstream\n$text\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val out = StringBuilder("%PDF-1.4\n"); val at = mutableListOf<Int>()
        objs.forEachIndexed { i, o -> at += out.toString().toByteArray().size; out.append("${i + 1} 0 obj\n$o\nendobj\n") }
        val xref = out.toString().toByteArray().size
        out.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        at.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray()
    }

    private fun inUse(shop: Shop, uid: String) =
        cards.values.any { it.shopId == shop.id && it.uid == uid && it.status != "replaced" && !customers.getValue(it.customerId).deleted }

    /** A new active card (RFID when uid is given, else QR only); the customer's earlier active card becomes "replaced". */
    private fun issueCard(c: Customer, uid: String?, strict: Boolean = false): Card? {
        val shop = shops.getValue(c.shopId)
        if (uid != null && inUse(shop, uid)) if (strict) throw Err(409, "CARD_IN_USE") else return null
        cards.values.filter { it.customerId == c.id && it.status == "active" }.forEach { it.status = "replaced"; it.seq = ++shop.seq }
        val id = UUID.randomUUID()
        val head = "SK1.${b64(UUID.fromString(shop.id))}.${b64(id)}.1"
        val sig = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest((secret + head).toByteArray())).take(22)
        val card = Card(id.toString(), shop.id, c.id, uid, "$head.$sig").also { it.seq = ++shop.seq; cards[it.id] = it }
        broadcast(shop.id, "card.updated")
        return card
    }

    private fun cardState(shop: Shop, id: String, status: String): Card {
        val k = card(shop, id)
        if (k.status == "replaced") throw Err(409, "CARD_REPLACED")
        if (status == "active" && k.uid != null && cards.values.any { it !== k && it.uid == k.uid && it.status == "active" && it.shopId == shop.id })
            throw Err(409, "CARD_IN_USE")
        k.status = status
        k.seq = ++shop.seq
        broadcast(shop.id, "card.updated")
        return k
    }

    private fun lookup(shop: Shop, uid: String?, qr: String?): LookupOut {
        val k = if (uid != null) {
            val u = Uid.normalize(uid) ?: throw Err(400, "INVALID_UID")
            cards.values.filter { it.shopId == shop.id && it.uid == u }.maxByOrNull { (if (it.status == "active") 1L shl 40 else 0L) + it.seq }
        } else {
            val p = CardQr.parse(qr) ?: throw Err(400, "INVALID_QR")
            if (p.shopId.toString() != shop.id) throw Err(403, "INVALID_QR")
            cards[p.cardId.toString()]?.takeIf { it.shopId == shop.id }?.also { if (it.qr != p.raw) throw Err(403, "INVALID_QR") }
        }
        val c = k?.let { customers[it.customerId] }?.takeIf { !it.deleted } ?: throw Err(404, "CARD_NOT_FOUND")
        if (k.status != "active") throw Err(403, "CARD_BLOCKED")
        if (c.isBlocked) throw Err(403, "CUSTOMER_BLOCKED")
        return LookupOut(custOut(c), k.out())
    }

    private fun activeCard(c: Customer) = cards.values.lastOrNull { it.customerId == c.id && it.status == "active" }

    private fun custOut(c: Customer) = CustomerOut(c.id, c.clientUuid, c.name, c.mobile, c.photoUrl, c.udharLimit,
        c.isBlocked, balance(c.id), c.deleted, c.seq, c.email, c.emailVerified, c.remindersEnabled)

    private fun customer(shop: Shop, id: String) = customers[id]?.takeIf { it.shopId == shop.id && !it.deleted } ?: throw Err(404, "NOT_FOUND")
    private fun card(shop: Shop, id: String) = cards[id]?.takeIf { it.shopId == shop.id } ?: throw Err(404, "NOT_FOUND")
    private fun tx(shop: Shop, id: String) = txs[id]?.takeIf { it.shopId == shop.id } ?: throw Err(404, "NOT_FOUND")

    // ---------------------------------------------------------------- shop, catalog, photos

    private fun patchShop(shop: Shop, p: ShopProfilePatch): ShopOne {
        p.address?.let { shop.address = it }
        p.latitude?.let { shop.lat = it }
        p.longitude?.let { shop.lng = it }
        p.upiId?.let { shop.upiId = it }
        p.upiName?.let { shop.upiName = it }
        p.creditLimitMode?.let { shop.creditLimitMode = it }
        p.reminderIntervalDays?.let { shop.reminderDays = it }
        p.dailySummaryTime?.let { shop.summaryTime = it }
        p.dailySummaryEmail?.let { shop.summaryEmail = it }
        shopChanged(shop)
        return ShopOne(shop = shop.out())
    }

    private fun shopChanged(shop: Shop) = broadcast(shop.id, "shop.updated")

    private fun putCatalog(shop: Shop, b: CatalogIn): CatalogDto {
        if (b.name.isBlank()) throw Err(400, "INVALID_NAME")
        val i = shop.catalog.indexOfFirst { it.name.equals(b.name.trim(), true) }
        val d = CatalogDto(if (i >= 0) shop.catalog[i].id else UUID.randomUUID().toString(), b.name.trim(), b.nameHi,
            b.aliases, b.unit, b.pricePaise, false, catalogStamp(shop))
        if (i >= 0) shop.catalog[i] = d else shop.catalog += d
        return d
    }

    private fun catalogStamp(shop: Shop) = maxOf(System.currentTimeMillis(), (shop.catalog.maxOfOrNull { it.updatedAtMs } ?: 0) + 1)

    /** Stores the multipart part named "file" and gives its root-relative URL. */
    private fun upload(r: RecordedRequest): String {
        val boundary = r.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw Err(400, "FILE_REQUIRED")
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true) {
                    val path = "/uploads/${UUID.randomUUID()}.jpg"
                    uploads[path] = part.body.readByteArray()
                    return path
                }
            }
        }
        throw Err(400, "FILE_REQUIRED")
    }

    // ---------------------------------------------------------------- WebSocket

    private fun socket(token: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        var s: Session? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            s = synchronized(lock) { sessions.firstOrNull { it.access == token } }
            val sess = s ?: return run { webSocket.close(4401, "auth") }
            sockets += sess to webSocket
            webSocket.send(json.encodeToString(WsEvent.serializer(), WsEvent("hello")))
        }
        override fun onMessage(webSocket: WebSocket, text: String) { if (text == "ping") webSocket.send("pong") }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(w: WebSocket) { sockets.removeAll { it.second === w } }
    })

    private fun custEvent(c: Customer) = buildJsonObject { put("customer", enc(CustomerOut.serializer(), custOut(c))) }

    private fun txEvent(t: Tx, c: Customer, bal: Long) = buildJsonObject {
        put("transaction", enc(TxOut.serializer(), t.out()))
        put("customer", enc(CustomerOut.serializer(), custOut(c)))
        putJsonObject("announce") {
            put("en", "${c.name}: ${t.type} ${t.amount}, balance $bal")
            put("hi", "${c.name}: ${t.type} ${t.amount}, $bal")
        }
    }

    // ---------------------------------------------------------------- owner's reports, staff, devices

    private val ist = java.time.ZoneId.of("Asia/Kolkata")
    private fun startMs(d: java.time.LocalDate) = d.atStartOfDay(ist).toInstant().toEpochMilli()
    private fun open(shop: Shop) = customers.values.filter { it.shopId == shop.id && !it.deleted }
    private fun entries(shop: Shop, fromMs: Long) = txs.values.filter { it.shopId == shop.id && !it.voided && it.atMs >= fromMs }
    private fun sum(l: List<Tx>, type: String) = l.filter { it.type == type }.sumOf { it.amount }

    private fun period(shop: Shop, fromMs: Long) = entries(shop, fromMs).let { t ->
        Period(sum(t, "UDHAR"), sum(t, "JAMA"), sum(t, "UDHAR") - sum(t, "JAMA"), t.size.toLong())
    }

    /** Today, this week (from Monday) and this month, in India's time; outstanding is what customers owe. */
    private fun summary(shop: Shop): SummaryOut {
        val today = java.time.LocalDate.now(ist)
        return SummaryOut(period(shop, startMs(today)), period(shop, startMs(today.with(java.time.DayOfWeek.MONDAY))),
            period(shop, startMs(today.withDayOfMonth(1))), open(shop).sumOf { balance(it.id).coerceAtLeast(0) }, open(shop).size.toLong())
    }

    private fun daySummary(shop: Shop): DaySummary {
        val today = java.time.LocalDate.now(ist)
        val t = entries(shop, startMs(today))
        return DaySummary(today.toString(), sum(t, "UDHAR"), sum(t, "JAMA"), t.size.toLong(),
            open(shop).count { it.createdAtMs >= startMs(today) }.toLong(), open(shop).sumOf { balance(it.id).coerceAtLeast(0) },
            t.groupBy { it.userName }.map { (n, l) -> StaffDay(n, sum(l, "UDHAR"), sum(l, "JAMA"), l.size.toLong()) })
    }

    /**
     * Customers who owe, with the days since their last payment (since their first entry when they never paid), at
     * least [minDays]; the most owed first, or [byAge] the longest unpaid first.
     */
    private fun dues(shop: Shop, byAge: Boolean, minDays: Int): List<DueRow> {
        val now = System.currentTimeMillis()
        return open(shop).mapNotNull { c ->
            val bal = balance(c.id).takeIf { it > 0 } ?: return@mapNotNull null
            val mine = txs.values.filter { it.customerId == c.id && !it.voided }
            val since = mine.filter { it.type == "JAMA" }.maxOfOrNull { it.atMs } ?: mine.minOf { it.atMs }
            val days = ((now - since) / 86_400_000L).toInt()
            if (days < minDays) null else DueRow(custOut(c), bal, days, days)
        }.sortedByDescending { if (byAge) it.daysSincePayment!!.toLong() else it.balance }
    }

    private fun staff(shop: Shop, userId: String) =
        members.firstOrNull { it.shopId == shop.id && it.userId == userId && it.role == "staff" } ?: throw Err(404, "NOT_FOUND")

    private fun staffOut(m: Member) = users.values.first { it.id == m.userId }
        .let { UserOut(it.id, it.name, it.mobile, it.email, m.role, m.active, m.dailyLimit) }

    /** Signs these sessions out: their tokens stop working and their sockets close. */
    private fun endSessions(gone: List<Session>) {
        sessions -= gone.toSet()
        sockets.filter { it.first in gone }.forEach { it.second.close(4401, "logout") }
    }

    // ---------------------------------------------------------------- helpers

    private fun <T> enc(ser: KSerializer<T>, v: T) = json.encodeToJsonElement(ser, v)
    private fun <T> decode(ser: KSerializer<T>, body: String): T = json.decodeFromString(ser, body)

    private inline fun <reified T> ok(v: T): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.encodeToString(v))

    private fun error(http: Int, code: String): MockResponse {
        val msg = code.lowercase().replace('_', ' ')
        return MockResponse().setResponseCode(http).setHeader("Content-Type", "application/json").setBody(
            buildJsonObject { put("error", code); put("message", msg); putJsonObject("messages") { put("en", msg) } }.toString())
    }

    companion object {
        val FEATURES = listOf("manual_entry_otp", "entry_note_photo", "credit_limit", "due_reminder", "dispute",
            "no_delete_ledger", "upi_payment", "voice_assistant", "voice_learning", "bg_card_scan", "staff_audit",
            "ai_voice", "monthly_statement", "daily_summary", "top_dues", "txn_receipt", "customer_voice_receipt")

        fun token(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

        private fun b64(u: UUID): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array())
    }
}
