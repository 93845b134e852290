/*
 * Builds and wires the app's long-lived objects in one place: preferences, database, API client,
 * sync engine, repository, voice, catalog, card reader and face gallery, all sharing one
 * background scope. The init block links them with callbacks, so a finished sync refreshes the
 * catalog, aliases, taught phrases and faces, and repository wipe, logout and restore events act
 * on the stored faces. The live socket speaks incoming texts, bumps the inbox counter, saves
 * features and posts summaries. onAppForeground applies the one-hour PIN relock and refreshes a
 * restored login. sessionEnded runs whenever the client reports a lost session.
 */
package tech.jaldaza.smartkhata

import android.app.Application
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.ItemParser
import tech.jaldaza.smartkhata.core.PhraseMatcher
import tech.jaldaza.smartkhata.data.AppDb
import tech.jaldaza.smartkhata.data.CatalogStore
import tech.jaldaza.smartkhata.data.Prefs
import tech.jaldaza.smartkhata.data.Repo
import tech.jaldaza.smartkhata.data.TaughtPhraseStore
import tech.jaldaza.smartkhata.data.VoiceTrainingStore
import tech.jaldaza.smartkhata.face.FaceGallery
import tech.jaldaza.smartkhata.face.FaceSync
import tech.jaldaza.smartkhata.input.BluetoothReader
import tech.jaldaza.smartkhata.input.CardBus
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.PullOut
import tech.jaldaza.smartkhata.net.PushIn
import tech.jaldaza.smartkhata.net.PushOut
import tech.jaldaza.smartkhata.service.CardScanService
import tech.jaldaza.smartkhata.service.Notifier
import tech.jaldaza.smartkhata.sync.LiveSocket
import tech.jaldaza.smartkhata.sync.RoomSyncStore
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.sync.SyncRemote
import tech.jaldaza.smartkhata.voice.Speaker

/** Manual dependency container for the app. */
class Graph(private val app: Application) {
    /**
     * SupervisorJob keeps one failing launch from cancelling the other coroutines in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val prefs = Prefs(app)
    val db: AppDb = AppDb.create(app)
    val client = ApiClient(prefs)
    /**
     * The sync engine reaches the server only through this adapter, which forwards push and pull
     * to the API client's call wrapper.
     */
    val sync: SyncEngine = SyncEngine(RoomSyncStore(db, prefs), object : SyncRemote {
        override suspend fun push(body: PushIn): PushOut =
            client.call { push(body) }
        override suspend fun pull(since: Long, fromMs: Long?): PullOut =
            client.call { pull(since, fromMs = fromMs) }
    })
    val repo = Repo(app, db, prefs, client, sync, scope)
    val speaker = Speaker(app)
    val catalog = CatalogStore(app, client)
    // Field-learned phrase aliases, fed into the catalog matcher.
    val voiceTraining = VoiceTrainingStore(app, client, prefs, scope)
    /**
     * Lazy, so the store is built on first use, which may be the afterSync callback or the startup
     * coroutine below.
     */
    val taughtPhrases: TaughtPhraseStore by lazy {
        TaughtPhraseStore(app, client, prefs)
    }
    /** Cards read by the Bluetooth reader flow into this bus. */
    val cards = CardBus()
    val bluetooth = BluetoothReader(app, cards)
    val faces = FaceGallery(app)
    val faceSync = FaceSync(faces, client)

    /**
     * Uuids of live messages already spoken. add returns false for a repeat, so a redelivered
     * message is spoken once. The synchronized wrapper keeps add atomic, and entries are never
     * removed.
     */
    private val spoken = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * A counter rather than a flag: StateFlow drops equal values, so each increment is a fresh
     * emission for collectors.
     */
    val inboxPing = MutableStateFlow(0)
    /** True while the owner must re-enter their PIN before reaching the app;
     *  computed in [onAppForeground]. */
    val appLocked = MutableStateFlow(false)

    val live: LiveSocket = LiveSocket(
        client, { prefs.deviceId }, sync,
        { texts, uuid ->
            if (uuid == null || spoken.add(uuid)) {
                val lang = Languages.byCode(prefs.voiceLang).code
                speaker.speak(texts[lang] ?: texts["en"] ?: "")
            }
        },
        { sessionEnded() },
        { inboxPing.value = inboxPing.value + 1 },
        { prefs.saveFeatures(it) },
        { msg ->
            Notifier.dailySummary(app, msg)
        },
    )

    /** A parsed voice order handed over for confirmation, with when it was made. */
    data class VoiceHandoff(
        val key: String,
        val items: List<ItemParser.Item>,
        val statedAmount: Long?,
        val atMs: Long = System.currentTimeMillis(),
    )

    /** The voice order awaiting confirmation (null = none). */
    @Volatile var voiceHandoff: VoiceHandoff? = null

    @Volatile var aiAudioDownUntilMs: Long = 0L

    /**
     * Callbacks are registered before the coroutines below start, so no early sync or session loss
     * finds them unset.
     */
    init {
        // The catalog matches learned aliases; alias changes invalidate it.
        catalog.setLearned { voiceTraining.aliasEntries() }
        voiceTraining.setOnChanged { catalog.invalidate() }
        // After a sync cycle: pick up new products, new voice-training aliases,
        // push pending ones, reconcile face photos
        sync.setAfterSync {
            // Card links and photos of customers the push just gave a server id (best-effort).
            runCatching { repo.finishExtras() }
            // Only the face sync is wrapped in runCatching, so a throw from any of these four
            // steps stops the rest and reaches the sync engine.
            catalog.sync()
            voiceTraining.refresh()
            voiceTraining.flush()
            taughtPhrases.refresh()
            // Best-effort: a failed face sync must not fail the sync.
            runCatching { faceSync.sync() }
        }
        // On wipe, clear the stored faces too.
        repo.setOnWipe { faces.clear() }
        // Before logout, push local face photos up (best-effort).
        repo.setBeforeLogout { runCatching { faceSync.push() } }
        // After a core backup restore, reconcile face photos (best-effort).
        repo.setAfterCoreRestore { runCatching { faceSync.sync() } }
        // The speaker is configured before being enabled, so the first utterance already uses the
        // stored language and speed.
        configureVoice()
        speaker.setEnabled(prefs.voiceOn)
        scope.launch { client.sessionLost.collect { sessionEnded() } }
        scope.launch { sync.loadInfo() }
        // Load locally-cached taught phrases, then the bundled voice phrases.
        scope.launch {
            // A failed cached load is ignored, and the bundled phrases load either way.
            runCatching { taughtPhrases.loadCached() }
            runCatching {
                app.assets.open("voice/phrases.json").bufferedReader().use { it.readText() }
            }.mapCatching { PhraseMatcher.fromJson(it) }
                .onSuccess { PhraseMatcher.installBundled(it) }
                .onFailure { t ->
                    // Error class only, no message.
                    CrashLog.note("phrases", "load failed: ${t.javaClass.simpleName}")
                }
        }
    }

    /** Called when the app returns to foreground. If it sat in background for more
     *  than an hour, the owner must re-enter their PIN — [appLocked] is set
     *  accordingly. A logged-in, restored session also refreshes shop data, and the
     *  background card scan is resumed when enabled. */
    fun onAppForeground() {
        val bg = prefs.backgroundAtMs
        // Example: backgrounded at T and back at T+3,600,001 ms clears ownerUnlocked. A stored 0
        // means no background time was recorded.
        if (bg > 0 && System.currentTimeMillis() - bg > 3_600_000L) {
            prefs.ownerUnlocked = false
        }
        // Cleared so that a repeated foreground call does not apply the same background period
        // again.
        prefs.backgroundAtMs = 0L
        // Locks only a logged-in owner who has a PIN and has not unlocked since.
        appLocked.value = prefs.loggedIn && prefs.isOwner && prefs.hasPin && !prefs.ownerUnlocked

        if (prefs.loggedIn && prefs.restoreDone) {
            scope.launch {
                // Trim ledger entries that are both >30 days old and already synced,
                // once (guarded by the historyTrimmed pref).
                if (!prefs.historyTrimmed) {
                    runCatching {
                        // 30 × 24 × 3,600,000 = 2,592,000,000 ms. The 30L keeps the product in
                        // Long.
                        val monthAgo = System.currentTimeMillis() - 30L * 24 * 3600_000L
                        db.entries().deleteSyncedBefore(monthAgo)
                    }
                    // Set even if the delete threw, so the trim is attempted at most once.
                    prefs.historyTrimmed = true
                }
                // refreshFeatures, catalog.sync and taughtPhrases.refresh are not wrapped, so a
                // throw from any of them skips the face and photo steps after it.
                runCatching { repo.refreshShop() }
                repo.refreshFeatures()
                catalog.sync()
                taughtPhrases.refresh()
                runCatching { faceSync.sync() }
                runCatching { repo.prefetchPhotos() }
                runCatching { repo.uploadPendingPhotos() }
            }
        }
        // Resume the background-scan service if this login has it enabled.
        if (prefs.loggedIn && prefs.bgScanOn && prefs.feature("bg_card_scan")) {
            CardScanService.start(app)
        }
    }

    /**
     * init calls this once, so later changes to voiceLang or voiceSpeed take effect only when it
     * is called again.
     */
    fun configureVoice() {
        speaker.configure(Languages.byCode(prefs.voiceLang),
            prefs.voiceSpeed)
    }

    /** Session lost: stop the live socket, drop the tokens and log out keeping local
     *  data (see Prefs.logoutKeepData). */
    suspend fun sessionEnded() {
        // The socket stops before the tokens are cleared, then the local data is kept while the
        // login state is dropped.
        live.stop()
        prefs.accessToken = null
        prefs.refreshToken = null
        prefs.logoutKeepData()
    }
}
