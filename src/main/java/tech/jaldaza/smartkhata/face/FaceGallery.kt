/*
 * Keeps a set of customer face profiles on the device and answers which enrolled customer a new
 * face vector belongs to, using cosine similarity against stored vectors. Each public call takes
 * one lock and reads the profile list through a memory cache that is filled from a JSON string in
 * preferences. Each write replaces the whole list. The enroll and learn paths stamp a row with the
 * current time and mark it dirty. dirty() hands those rows to a sync step, markClean() clears the
 * flag once a push is acknowledged, and applyRemote() merges pulled rows and moves a stored cursor
 * forward. Vectors hold either 80 or 512 floats, and a sample is only compared with stored vectors
 * of the same length.
 */
package tech.jaldaza.smartkhata.face

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device gallery of enrolled customer face profiles.
 *
 * Each customer has one profile holding up to MAX vectors, either 80-D LBPH or
 * 512-D FaceNet. Profiles are persisted as a JSON blob in SharedPreferences and
 * synced through dirty flags and a server cursor.
 */
class FaceGallery(ctx: Context) {

    /**
     * Holds two keys: "profiles", the JSON array of all rows, and "cursor", the highest remote
     * update time merged so far.
     */
    private val sp = ctx.getSharedPreferences("sk_faces", Context.MODE_PRIVATE)
    /**
     * Guards the mem cache and every preferences write. The private helpers best, addSample, load
     * and save rely on the caller already holding it.
     */
    private val lock = Any()

    /**
     * One row per customer key. A deleted row is a tombstone with no vectors, kept until a push
     * acknowledges it.
     */
    private data class Profile(
        val key: String,
        val name: String,
        val vectors: List<FloatArray>,
        val updatedMs: Long,
        val dirty: Boolean,
        val deleted: Boolean
    )

    /**
     * gap defaults to 1 for hits built elsewhere, while matches sets it explicitly on every hit.
     */
    data class Hit(val customerKey: String, val name: String, val score: Float, val gap: Float = 1f)

    /**
     * Name of the enrolled customer that best matches the sample, or null when no
     * profile reaches the threshold.
     */
    fun ownerOf(sample: FloatArray, exceptKey: String? = null): String? = synchronized(lock) {
        // Thresholds differ per embedding type: 512-D FaceNet, otherwise 80-D LBPH.
        val minScore = if (sample.size == FaceEngine.DIM) 0.46f else 0.82f
        // Example: a 512-float sample whose best profile scores 0.50 returns that profile's name,
        // and one scoring 0.45 returns null.
        best(sample, exceptKey, minScore)
    }

    /**
     * Name of the enrolled customer matched by enough of the samples, or null.
     */
    fun ownerOfMany(samples: List<FloatArray>, exceptKey: String? = null): String? =
        synchronized(lock) {
            if (samples.isEmpty()) return@synchronized null
            val counts = HashMap<String, Int>()
            for (sample in samples) {
                // These per-frame thresholds are lower than ownerOf's because several frames must
                // also agree.
                val minScore = if (sample.size == FaceEngine.DIM) 0.42f else 0.78f
                // A frame with no match adds no vote. Votes are keyed by display name, so two
                // profiles that share a name pool their votes.
                best(sample, exceptKey, minScore)?.let { name ->
                    counts[name] = (counts[name] ?: 0) + 1
                }
            }
            // If two names tie on count, maxByOrNull keeps whichever the HashMap iterates first.
            val top = counts.entries.maxByOrNull { it.value } ?: return@synchronized null
            // Worked values: 4 samples need 3 votes, 6 need 3, 7 need max(4,3)=4, and 15 need
            // max(4,5)=5.
            val needed = when {
                // Small batches need at least three matching frames, larger ones at
                // least four and a third of the batch.
                samples.size <= 6 -> maxOf(3, (samples.size + 1) / 2)
                else -> maxOf(4, (samples.size + 2) / 3)
            }
            if (top.value >= needed) top.key else null
        }

    /**
     * A profile's score is its best cosine among stored vectors of the sample's length, and
     * profiles with no vector of that length are skipped. bestScore starts at 0, so a profile that
     * only reaches zero or negative scores never wins. The strict greater-than keeps the earlier
     * profile on a tie. The result is the profile's name, not its key.
     */
    private fun best(sample: FloatArray, exceptKey: String?, minScore: Float): String? {
        val profiles = load()
        var bestName: String? = null
        var bestScore = 0f
        for (p in profiles) {
            if (p.deleted || p.vectors.isEmpty() || p.key == exceptKey) continue
            val score = p.vectors
                .filter { it.size == sample.size }
                .maxOfOrNull { FaceEmbed.cosine(it, sample) } ?: continue
            if (score > bestScore) {
                bestScore = score
                bestName = p.name
            }
        }
        return if (bestScore >= minScore) bestName else null
    }

    /** Top-ranked match, if any, with its gap to the runner-up. */
    fun peek(sample: FloatArray): Hit? = matches(sample, 2).firstOrNull()

    /**
     * Profiles scoring at least the matching threshold, best first, up to limit.
     * The first hit's gap is its margin over the runner-up.
     */
    fun matches(sample: FloatArray, limit: Int = 5): List<Hit> = synchronized(lock) {
        // matches uses its own link thresholds of 0.75 for 512-float samples and 0.80 for 80-float
        // ones, separate from the ones in ownerOf.
        val linkScore = if (sample.size == FaceEngine.DIM) MIN_SCORE_NET else MIN_SCORE
        val ranked = load()
            .asSequence()
            .filter { !it.deleted && it.vectors.isNotEmpty() }
            .mapNotNull { profile ->
                val best = profile.vectors
                    .filter { it.size == sample.size }
                    .maxOfOrNull { FaceEmbed.cosine(it, sample) }
                    ?: return@mapNotNull null
                profile to best
            }
            .filter { (_, score) -> score >= linkScore }
            .sortedByDescending { it.second }
            .take(limit)
            .toList()
        // The runner-up comes from the list after the limit is applied, so a limit of 1 leaves
        // no second entry and the first hit's gap equals its score. With scores 0.90 and 0.81 and
        // limit 5, the gap is 0.09.
        val secondScore = ranked.getOrNull(1)?.second ?: 0f
        ranked.mapIndexed { index, (profile, score) ->
            Hit(
                customerKey = profile.key,
                name = profile.name,
                score = score,
                gap = if (index == 0) score - secondScore else 0f
            )
        }
    }

    /**
     * Learn a scan vector. Unconfirmed samples only blend into a near-duplicate stored
     * vector; confirmed samples are added as new vectors.
     */
    fun learnSample(customerKey: String, sample: FloatArray, confirmed: Boolean = false) =
        synchronized(lock) {
            // An unconfirmed scan can only blend into a stored near-duplicate. In every other case
            // addSample returns without saving.
            addSample(customerKey, null, sample, blend = !confirmed)
        }

    /** Add one enrollment vector and register the profile under a human name. */
    fun enroll(customerKey: String, name: String, sample: FloatArray) = synchronized(lock) {
        addSample(customerKey, name, sample, blend = false)
    }

    /**
     * Replace the customer's profile with up to MAX valid enrollment vectors, marked
     * dirty for upload.
     */
    fun enrollAll(customerKey: String, name: String, samples: List<FloatArray>) =
        synchronized(lock) {
            if (customerKey.isBlank()) return@synchronized
            // The arrays are copied so later changes to the caller's arrays cannot alter stored
            // vectors. Vectors of other lengths are dropped before the MAX cut, so up to 12 valid
            // ones are kept.
            val cleaned = samples
                .map { it.copyOf() }
                .filter { it.size == FaceEmbed.DIM || it.size == FaceEngine.DIM }
                .take(FaceGallery.MAX)
            if (cleaned.isEmpty()) return@synchronized
            val profileName = name.trim().ifEmpty { customerKey }
            val updated = Profile(
                key = customerKey,
                name = profileName,
                vectors = cleaned,
                updatedMs = System.currentTimeMillis(),
                dirty = true,
                deleted = false
            )
            // The rebuilt profile is appended, so it moves to the end of the list.
            val rest = load().filter { it.key != customerKey }
            save(rest + updated)
        }

    /** Replace the customer's profile with a dirty tombstone for upload. */
    fun forget(customerKey: String) = synchronized(lock) {
        // Only an existing row is rewritten. An unknown key leaves the list as it is and creates
        // nothing to upload.
        val rows = load()
        val now = System.currentTimeMillis()
        save(rows.map {
            if (it.key != customerKey) it else it.copy(vectors = emptyList(), updatedMs = now, dirty = true, deleted = true)
        })
    }

    /** Customers with a non-deleted profile holding at least one vector. */
    fun linkedKeys(): Set<String> = synchronized(lock) {
        load().filter { !it.deleted && it.vectors.isNotEmpty() }.map { it.key }.toSet()
    }

    /** Clear all local profiles and reset the sync cursor. */
    fun clear() {
        synchronized(lock) {
            // Setting mem to an empty list instead of null lets later loads return empty without
            // reading preferences again.
            mem = emptyList()
            sp.edit().remove("profiles").putLong("cursor", 0L).apply()
        }
    }

    data class Remote(
        val key: String,
        val name: String,
        val vectors: List<FloatArray>,
        val updatedMs: Long,
        val deleted: Boolean
    )

    /** Dirty rows to upload. */
    fun dirty(): List<Remote> = synchronized(lock) {
        /**
         * Tombstones are included, with deleted set to true and an empty vector list.
         */
        load().filter { it.dirty }
            .map { Remote(it.key, it.name, it.vectors, it.updatedMs, it.deleted) }
    }

    /**
     * Merge remote profiles, keeping local dirty rows that are newer, then advance
     * the cursor.
     */
    fun applyRemote(items: List<Remote>) = synchronized(lock) {
        if (items.isEmpty()) return@synchronized
        val rows = load().associateBy { it.key }.toMutableMap()
        // newest starts from the stored cursor, so the cursor never moves backward.
        var newest = sp.getLong("cursor", 0L)
        for (r in items) {
            val local = rows[r.key]
            // The local row wins only when it has an unpushed change with a strictly later time.
            // Equal timestamps let the remote row overwrite it.
            val localIsNewer = local != null && local.dirty && r.updatedMs < local.updatedMs
            if (!localIsNewer) {
                // A remote delete, or a remote row with no vectors, removes the row outright and
                // leaves no tombstone. This also removes a dirty local row that is not newer.
                if (r.deleted || r.vectors.isEmpty()) rows.remove(r.key)
                else rows[r.key] = Profile(
                    key = r.key,
                    name = r.name.ifBlank { local?.name ?: r.key },
                    vectors = r.vectors,
                    updatedMs = r.updatedMs,
                    dirty = false,
                    deleted = false
                )
            }
            // The cursor advances for every item, including items skipped because the local row
            // was newer.
            if (r.updatedMs > newest) newest = r.updatedMs
        }
        save(rows.values.toList())
        sp.edit().putLong("cursor", newest).apply()
    }

    /** After a successful push, clear dirty flags the server actually accepted. */
    fun markClean(keys: Set<String>, serverMs: Map<String, Long>) = synchronized(lock) {
        val rows = load().map { p ->
            val ack = serverMs[p.key]
            // Example: a row with updatedMs 1000 acknowledged at 1200 becomes clean with updatedMs
            // 1200. An acknowledgement of 900 leaves it dirty, because a later local edit exists.
            if (p.key in keys && ack != null && ack >= p.updatedMs) {
                p.copy(dirty = false, updatedMs = ack)
            } else p
        }
        // Drop tombstones the server has already seen.
        save(rows.filterNot { it.deleted && !it.dirty })
    }

    fun cursor(): Long = sp.getLong("cursor", 0L)

    private fun addSample(customerKey: String, name: String?, sample: FloatArray, blend: Boolean) {
        if (customerKey.isBlank()) return
        if (sample.size != FaceEmbed.DIM && sample.size != FaceEngine.DIM) return
        val rows = load()
        val now = System.currentTimeMillis()
        val existing = rows.firstOrNull { it.key == customerKey }
        val profileName = name?.trim().orEmpty().ifEmpty { existing?.name ?: customerKey }
        val vectors = existing?.vectors.orEmpty().toMutableList()

        // Discard the stored vectors of the sample's length when the new sample resembles none of
        // them; vectors of the other length are never compared with it.
        if (vectors.any { it.size == sample.size }) {
            val closest = vectors.indices.filter { vectors[it].size == sample.size }.maxByOrNull { FaceEmbed.cosine(vectors[it], sample) }
            val closestScore = closest?.let { FaceEmbed.cosine(vectors[it], sample) } ?: 0f
            // Example: if the best cosine with any stored vector of its length is 0.15, those are
            // dropped. A confirmed sample then starts afresh, while an unconfirmed one finds no
            // vector to blend into and returns without saving.
            if (closestScore < 0.22f) vectors.removeAll { it.size == sample.size }
        }

        val similarIndex = vectors.indices.filter { vectors[it].size == sample.size }.maxByOrNull { FaceEmbed.cosine(vectors[it], sample) }
        val similarScore = similarIndex?.let { FaceEmbed.cosine(vectors[it], sample) } ?: 0f
        when {
            // DUP is 0.94. At or above it the sample counts as already stored.
            similarIndex != null && similarScore >= DUP -> {
                if (!blend) return // already represented (normal enroll, no duplicate rows)
                // Blend the sample into the near-duplicate vector at a conservative rate.
                vectors[similarIndex] = FaceEmbed.learn(vectors[similarIndex], sample, 0.12f)
            }
            // Enroll and confirmed scans store a copy of the sample while the profile holds fewer
            // than MAX vectors.
            !blend && vectors.size < MAX -> vectors.add(sample.copyOf())
            // similarIndex is non-null whenever the list holds a vector of the sample's length, so
            // this branch covers a full profile.
            !blend && similarIndex != null -> {
                // Profile full: move the most similar slot toward this sample.
                vectors[similarIndex] = FaceEmbed.learn(vectors[similarIndex], sample, 0.20f)
            }
            else -> return
        }

        val profile = Profile(
            key = customerKey,
            name = profileName,
            vectors = vectors,
            updatedMs = now,
            dirty = true,
            deleted = false
        )
        // Replaces any older row for this key and moves the profile to the end of the list.
        save(rows.filter { it.key != customerKey } + profile)
    }

    // -------------------- Persistence (JSON blob; naturally capped) --------------------

    private var mem: List<Profile>? = null

    private fun load(): List<Profile> {
        // After the first read, every load returns the cached list without parsing again.
        mem?.let { return it }
        // A missing key caches an empty list.
        val raw = sp.getString("profiles", null) ?: return emptyList<Profile>().also { mem = it }
        // Any malformed entry, such as one lacking "key", makes the whole parse fall back to an
        // empty list, and that empty list is cached.
        val parsed = runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Profile(
                    key = o.getString("key"),
                    name = o.optString("name"),
                    vectors = readVectors(o),
                    updatedMs = o.optLong("updated", 0),
                    dirty = o.optBoolean("dirty", false),
                    deleted = o.optBoolean("deleted", false)
                )
            }
        }.getOrElse { emptyList() }
        mem = parsed
        return parsed
    }

    private fun readVectors(o: JSONObject): List<FloatArray> {
        if (o.has("vs")) {
            val arr = o.getJSONArray("vs")
            return (0 until arr.length()).mapNotNull { i ->
                val v = arr.getJSONArray(i)
                // Vectors of other lengths are skipped one by one, and the rest are kept.
                if (v.length() != FaceEmbed.DIM && v.length() != FaceEngine.DIM) return@mapNotNull null
                FloatArray(v.length()) { j -> v.getDouble(j).toFloat() }
            }
        }
        // Backward compatibility with the early single-vector cache.
        if (!o.has("v")) return emptyList()
        // An old entry that stored a single vector under "v" is read as a one-vector profile.
        val v = o.getJSONArray("v")
        if (v.length() != FaceEmbed.DIM && v.length() != FaceEngine.DIM) return emptyList()
        return listOf(FloatArray(v.length()) { j -> v.getDouble(j).toFloat() })
    }

    private fun save(list: List<Profile>) {
        // mem keeps the list exactly as given, while the serialized copy keeps at most MAX vectors
        // per profile.
        mem = list
        val arr = JSONArray()
        for (p in list) {
            val vectors = JSONArray()
            for (vector in p.vectors.take(MAX)) {
                vectors.put(JSONArray().apply { vector.forEach { put(it.toDouble()) } })
            }
            val o = JSONObject()
                .put("key", p.key).put("name", p.name).put("updated", p.updatedMs)
                .put("dirty", p.dirty).put("deleted", p.deleted)
                .put("vs", vectors)
            arr.put(o)
        }
        // apply writes in the background, but the cache already holds the new list, so later loads
        // in the process see it.
        sp.edit().putString("profiles", arr.toString()).apply()
    }

    /**
     * MAX bounds the stored vectors in enrollAll, addSample and save. DUP decides when addSample
     * treats a sample as already represented.
     */
    companion object {
        /** Match threshold for LBPH vectors. */
        const val MIN_SCORE = 0.80f

        /** Match threshold for FaceNet vectors. */
        const val MIN_SCORE_NET = 0.75f

        /** FaceNet score threshold for review candidates. */
        const val ASK_NET = 0.75f

        /** Minimum winner-vs-runner-up margin for FaceNet matches. */
        const val MIN_GAP_NET = 0.12f

        /** Minimum winner-vs-runner-up margin for LBPH matches. */
        const val MIN_GAP = 0.04f

        /** Cosine at or above which a sample duplicates a stored vector. */
        private const val DUP = 0.94f

        /** Maximum stored vectors per customer. */
        const val MAX = 12

    }
}
