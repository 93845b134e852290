/*
 * Caches approved spoken-phrase-to-action pairs as JSON in a private prefs file, along with the
 * set's version and the time of the last check. Reading falls back to an empty list if decoding
 * fails; a refresh stores rows and version in one edit, then reinstalls the matcher map.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.PhraseMatcher
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.TaughtPhrase

/**
 * Owner-approved learned phrases, pulled from the server and cached locally in their own prefs. [loadCached] feeds
 * the cached set into [PhraseMatcher], and [refresh] re-pulls it (version-pinned, throttled). Failures are logged,
 * never thrown.
 */
class TaughtPhraseStore(private val ctx: Context, private val client: ApiClient, private val prefs: Prefs) {
    /**
     * Holds three keys: rows (a JSON list), version (the last version the server sent) and
     * checked_at (epoch millis of the last successful call).
     */
    private val sp = ctx.getSharedPreferences("sk_taught_phrases", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(TaughtPhrase.serializer())

    /** The last successfully-cached approved set. */
    fun cached(): List<TaughtPhrase> =
        try { json.decodeFromString(ser, sp.getString("rows", "[]")!!) } catch (_: Throwable) { emptyList() }

    /** Feed the cached taught set into the matcher. */
    fun loadCached() {
        PhraseMatcher.installTaught(PhraseMatcher.taughtMap(cached().map { it.spoken to it.action }))
    }

    /**
     * Pull the approved set when [force] is set or the last check is older than [MIN_CHECK_MS]. Sends the held
     * version; when the server reports the set up to date, only the check stamp is updated. Silent on error.
     */
    suspend fun refresh(force: Boolean = false) {
        if (!prefs.loggedIn) return
        val now = System.currentTimeMillis()
        // Throttle example: a check stamped 4 minutes ago is under MIN_CHECK_MS (10 minutes), so
        // an unforced refresh returns here.
        if (!force && now - sp.getLong("checked_at", 0L) < MIN_CHECK_MS) return
        runCatching {
            val out = client.call { voicePhrases(sp.getString("version", "") ?: "") }
            // Stamped only after the call succeeds, so a failed call leaves the next refresh free
            // to retry at once.
            sp.edit().putLong("checked_at", now).apply()
            val rows = out.phrases
            // An up-to-date reply or a missing list leaves the existing cache and matcher
            // untouched.
            if (!out.upToDate && rows != null) {
                sp.edit().putString("rows", json.encodeToString(ser, rows)).putString("version", out.version).apply()
                PhraseMatcher.installTaught(PhraseMatcher.taughtMap(rows.map { it.spoken to it.action }))
            }
        }.onFailure { CrashLog.log(ctx, "taught phrases", it) }
    }

    companion object { const val MIN_CHECK_MS = 10 * 60 * 1000L }
}
