/*
 * The shop's voice training, shared by all its devices. refresh fetches the training set when the
 * server's version (learned from pull) is ahead of the one held here, keeps it in its own prefs
 * file, and hands its product aliases to the catalog and its commands to VoiceCommands. submit
 * queues a sample from a confirmed voice save and flush sends the queue to the server; samples
 * stay queued until the server has taken them.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.ProductCatalog
import tech.jaldaza.smartkhata.core.VoiceCommands
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.VoiceLearnIn
import tech.jaldaza.smartkhata.net.VoiceTraining

class VoiceTrainingStore(
    private val ctx: Context,
    private val client: ApiClient,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
) {
    private val sp = ctx.getSharedPreferences("sk_voice_training", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val queueSer = ListSerializer(VoiceLearnIn.serializer())
    private val lock = Any()
    private val flushLock = Mutex()

    @Volatile private var onChanged: () -> Unit = {}
    fun setOnChanged(f: () -> Unit) { onChanged = f }

    @Volatile private var training: VoiceTraining? = load()

    init { installCommands() }

    private fun load(): VoiceTraining? = runCatching {
        sp.getString("training", null)?.let { json.decodeFromString(VoiceTraining.serializer(), it) }
    }.getOrNull()

    private fun installCommands() {
        VoiceCommands.learned = training?.commands.orEmpty()
            .mapNotNull { c -> VoiceCommands.Cmd.of(c.command)?.let { c.spoken to it } }
    }

    /** Learned product aliases as catalog entries: the product's name, said as each spoken form. */
    fun aliasEntries(): List<ProductCatalog.Entry> =
        training?.aliases.orEmpty().map { ProductCatalog.Entry(it.product, aliases = it.spoken) }

    /** Fetches the training set when the server holds a newer version than this device. */
    suspend fun refresh() {
        if (!prefs.loggedIn) return
        val local = prefs.voiceTrainingLocal
        if (local > 0 && prefs.voiceTrainingRemote <= local) return
        runCatching {
            val out = client.call(VoiceTrainingFetch(local))
            val t = out.training
            if (!out.upToDate && t != null) {
                sp.edit().putString("training", json.encodeToString(VoiceTraining.serializer(), t)).apply()
                training = t
                installCommands()
                onChanged()
            }
            prefs.voiceTrainingLocal = out.version
        }.onFailure { CrashLog.log(ctx, "voice training", it) }
    }

    private fun queue(): List<VoiceLearnIn> =
        runCatching { json.decodeFromString(queueSer, sp.getString("queue", "[]")!!) }.getOrDefault(emptyList())

    private fun saveQueue(q: List<VoiceLearnIn>) = sp.edit().putString("queue", json.encodeToString(queueSer, q)).apply()

    /** Queues one labelled sample ([lang], entry [type]) and sends the queue in the background. */
    fun submit(sample: VoiceLearnIn, lang: String, type: String) {
        synchronized(lock) { saveQueue(queue() + sample.copy(language = lang, type = type)) }
        scope.launch { flush() }
    }

    /** Sends queued samples in order; a failure leaves it and the rest queued for the next flush. */
    suspend fun flush() = flushLock.withLock {
        if (!prefs.loggedIn) return@withLock
        for (s in queue()) {
            val sent = runCatching { client.call(VoiceLearnCall(s)) }.isSuccess
            if (!sent) return@withLock
            synchronized(lock) { saveQueue(queue().drop(1)) }
        }
    }
}
