/*
 * The app's voice: one TextToSpeech engine set to the voice language's locale and speed, with an
 * on/off switch. speak queues a line and returns; speakAwait suspends until the engine reports the
 * line finished, bounded by a time limit so a missing or silent engine cannot hang a conversation.
 * Lines spoken before the engine is bound wait for it. pack loads and keeps each language's
 * VoicePack from assets/voice/<code>.json.
 */
package tech.jaldaza.smartkhata.voice

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import tech.jaldaza.smartkhata.lang.AppLanguage
import tech.jaldaza.smartkhata.lang.Languages

class Speaker(private val app: Context) {
    @Volatile private var lang: AppLanguage = Languages.default
    @Volatile private var speed = 1f
    @Volatile private var enabled = true
    @Volatile private var ready = false
    private val packs = ConcurrentHashMap<String, VoicePack>()
    private val waits = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val pending = ArrayList<Pair<String, String>>()
    private val ids = AtomicLong()

    private val tts: TextToSpeech = TextToSpeech(app) { status -> onInit(status == TextToSpeech.SUCCESS) }.also {
        it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) = finish(id, true)
            @Deprecated("Deprecated in Java") override fun onError(id: String?) = finish(id, false)
            override fun onError(id: String?, errorCode: Int) = finish(id, false)
            override fun onStop(id: String?, interrupted: Boolean) = finish(id, false)
        })
    }

    private fun finish(id: String?, ok: Boolean) { id?.let { waits.remove(it)?.complete(ok) } }

    private fun onInit(ok: Boolean) {
        val lines = synchronized(pending) { ready = ok; pending.toList().also { pending.clear() } }
        if (ok) { apply(); lines.forEach { (t, id) -> utter(t, id) } } else lines.forEach { finish(it.second, false) }
    }

    private fun apply() { tts.setLanguage(lang.ttsLocale); tts.setSpeechRate(speed) }

    /** Speaks now, or once the engine is bound when it is not yet. */
    private fun utter(text: String, id: String) {
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.SUCCESS) return
        synchronized(pending) { if (!ready) { pending.add(text to id); return } }
        finish(id, false)
    }

    fun configure(lang: AppLanguage, speed: Float) {
        this.lang = lang; this.speed = speed
        if (ready) apply()
    }

    fun setEnabled(on: Boolean) { enabled = on; if (!on) stop() }

    fun speak(text: String) { if (enabled && text.isNotBlank()) utter(text, "s" + ids.incrementAndGet()) }

    /** Speaks [text] and returns true once it has been said; false when off, failed or past [limitMs]. */
    suspend fun speakAwait(text: String, limitMs: Long = (4_000L + 90L * text.length).coerceAtMost(30_000L)): Boolean {
        if (!enabled || text.isBlank()) return false
        val id = "a" + ids.incrementAndGet()
        val done = CompletableDeferred<Boolean>().also { waits[id] = it }
        utter(text, id)
        return (withTimeoutOrNull(limitMs) { done.await() } ?: false).also { waits.remove(id) }
    }

    /** Returns once nothing is being said (at most 15 s). */
    suspend fun awaitIdle() {
        withTimeoutOrNull(15_000L) { while (waits.isNotEmpty() || tts.isSpeaking) delay(100) }
    }

    fun stop() {
        synchronized(pending) { pending.clear() }
        tts.stop()
        waits.keys.toList().forEach { finish(it, false) }
    }

    /** The language pack of [code]; an empty pack when its asset cannot be read. */
    fun pack(code: String): VoicePack = packs.getOrPut(code) {
        runCatching { app.assets.open("voice/$code.json").bufferedReader().use { VoicePack(it.readText()) } }
            .getOrElse { VoicePack("""{"phrases":{},"keywords":{}}""") }
    }

    fun installVoiceIntent(): Intent =
        Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun ttsSettingsIntent(): Intent =
        Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
