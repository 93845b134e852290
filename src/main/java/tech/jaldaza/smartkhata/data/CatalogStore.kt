/*
 * Keeps the shop's catalog items as a list, persists it as JSON and publishes it through a
 * StateFlow. From the bundled master, learned entries and non-deleted shop items it builds a
 * ProductCatalog matcher. Edits from upsert, delete and learn change the list at once and record
 * queues, which sync later sends to the server before pulling remote changes. Every list change
 * goes through publish, which persists and emits the list and drops the cached matcher so
 * catalog() rebuilds it. Items are keyed by case-insensitive name.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.ItemParser
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.core.ProductCatalog
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.CatalogDto
import tech.jaldaza.smartkhata.net.CatalogIn

/**
 * The unified product catalog: the bundled master read from assets, overlaid by this shop's own
 * catalog synced from the server.
 *
 * The last-synced shop catalog is cached in SharedPreferences, together with the queues of
 * pending uploads and deletions and the delta-sync cursor.
 */
class CatalogStore(
    private val ctx: Context,
    private val client: ApiClient,
) {
    /**
     * Stores three JSON lists under the keys items, pending_put and pending_del, plus the long
     * cursor under since.
     */
    private val sp = ctx.getSharedPreferences("sk_catalog", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(CatalogDto.serializer())

    /**
     * Seeded synchronously from storage at construction, so items shows the last saved list before
     * any sync runs.
     */
    private val _items = MutableStateFlow(load("items"))
    val items: StateFlow<List<CatalogDto>> = _items

    /** Bundled master, read once from assets on first use; empty if it can't be read. */
    // Failures are logged rather than silently swallowed.
    val master: List<ProductCatalog.Entry> by lazy {
        runCatching { ctx.assets.open("master_products.json").bufferedReader().use { ProductCatalog.parseMaster(it.readText()) } }
            .onFailure { CrashLog.log(ctx, "master products", it) }
            .getOrDefault(emptyList())
    }

    // Source of history-learned entries, merged into the catalog whenever it is rebuilt.
    @Volatile private var learned: () -> List<ProductCatalog.Entry> = { emptyList() }
    fun setLearned(f: () -> List<ProductCatalog.Entry>) { learned = f }

    // Built lazily by catalog(); cleared whenever the shop items change.
    @Volatile private var cached: ProductCatalog? = null
    /** Rebuild the matcher on the next read. */
    fun invalidate() { cached = null }

    fun catalog(): ProductCatalog {
        // The same matcher is returned until invalidate or publish runs, so a change in what
        // learned returns only shows after one of those.
        cached?.let { return it }
        return ProductCatalog(
            master + learned(),
            _items.value.filter { !it.isDeleted }.map { entry(it) },
        ).also { cached = it }
    }

    /**
     * The shop flag is what learn uses to tell the shop's own items apart from master or learned
     * matches.
     */
    private fun entry(d: CatalogDto) = ProductCatalog.Entry(
        d.name, d.nameHi, d.aliases, d.unit, d.pricePaise, id = d.id, shop = true,
    )

    /**
     * A missing key decodes the default "[]" to an empty list, and unreadable JSON also falls back
     * to empty instead of throwing.
     */
    private fun load(k: String): List<CatalogDto> = runCatching {
        json.decodeFromString(ser, sp.getString(k, "[]")!!)
    }.getOrDefault(emptyList())

    private fun save(k: String, v: List<CatalogDto>) =
        sp.edit().putString(k, json.encodeToString(ser, v)).apply()

    private fun publish(list: List<CatalogDto>) {
        save("items", list); _items.value = list; cached = null
    }

    /** Create or edit a shop item, by name, and queue it for upload. */
    fun upsert(d: CatalogDto) {
        // Drops any item with the same name, ignoring case, and, when d has an id, any item with
        // that id, so an edit by id can rename an entry; the new copy is forced undeleted and the
        // list is re-sorted by lowercase name.
        val updated = (_items.value.filter { !it.name.equals(d.name, true) && (d.id.isEmpty() || it.id != d.id) } + d.copy(isDeleted = false))
            .sortedBy { it.name.lowercase() }
        publish(updated)
        // The upload queue holds one entry per name, and the latest edit wins.
        save("pending_put", load("pending_put").filter { !it.name.equals(d.name, true) } + d)
    }

    /** Remove a shop item. */
    fun delete(d: CatalogDto) {
        publish(_items.value.filter { !it.name.equals(d.name, true) })
        // Cancels any queued edit of this item that has not yet been uploaded.
        save("pending_put", load("pending_put").filterNot { it.name.equals(d.name, true) })
        // Only items with a server id are queued for server deletion; items never uploaded
        // disappear locally only.
        if (d.id.isNotEmpty()) save("pending_del", load("pending_del") + d)
    }

    /** Learn per-unit prices from parsed lines; grams and millilitres are priced per kg and L. */
    fun learn(lines: List<ItemParser.Item>, lang: String) {
        val cat = catalog()
        for (line in lines) {
            val total = line.totalPaise ?: continue
            if (line.name.isBlank() || total <= 0) continue
            // qtyMilli counts thousandths, and a missing quantity counts as one unit (1000).
            val qty = line.qtyMilli ?: 1000L
            if (qty <= 0) continue
            // Example: 250 g for 5000 paise has qtyMilli 250000, giving 5000 × 1,000,000 / 250000
            // = 20000 per kg; 2 units for 3000 paise give 3000 × 1000 / 2000 = 1500 each.
            val (unit, perUnit) = when (line.unit) {
                "g" -> "kg" to Money.mulDivRound(total, 1_000_000L, qty)
                "ml" -> "L" to Money.mulDivRound(total, 1_000_000L, qty)
                else -> (line.unit ?: "") to Money.mulDivRound(total, 1000L, qty)
            }
            val known = cat.match(line.name)
            // A master or learned match leaves existing null, so a new shop item is created under
            // the matched name.
            val existing = _items.value.firstOrNull { it.name.equals(known?.name, true) && known?.shop == true }
            // When the stored price already equals the new per-unit price, the upsert is skipped,
            // so repeated bills don't requeue uploads.
            if (existing == null || existing.pricePaise != perUnit) {
                upsert(
                    CatalogDto(
                        id = existing?.id ?: "",
                        name = existing?.name ?: (known?.name ?: line.name),
                        nameHi = existing?.nameHi ?: (known?.name_hi ?: ""),
                        aliases = ((existing?.aliases ?: emptyList()) + buildList {
                            // The typed name becomes an alias only when it differs from both
                            // matched names; aliases are de-duplicated and capped at 20.
                            if (line.name != (known?.name ?: line.name) && line.name != (known?.name_hi ?: "")) add(line.name)
                        }).distinct().take(20),
                        unit = existing?.unit?.ifEmpty { unit } ?: unit.ifEmpty { known?.unit ?: "" },
                        pricePaise = perUnit,
                    ),
                )
            }
        }
        if (lang.isEmpty()) return
    }

    /** Push pending edits, then pull what changed since the last sync. */
    suspend fun sync() {
        // Any failure not handled inside ends the whole sync and is only logged; unsent queue
        // entries stay stored for a later call.
        runCatching {
            for (d in load("pending_put")) {
                try {
                    // The item the server returns replaces the local one with the same name, which
                    // brings in server-set fields such as id.
                    val saved = client.call { putCatalog(CatalogIn(d.name, d.nameHi, d.aliases, d.unit, d.pricePaise)) }.item
                    publish(_items.value.map { if (it.name.equals(saved.name, true)) saved else it })
                } catch (e: ApiException) {
                    when {
                        // Auth and rate-limit failures abort the sync; the item stays queued.
                        e.http == 401 || e.http == 429 -> throw e
                        // Any other client error is a refusal: log it and drop it from the queue.
                        e.http in 400..499 -> CrashLog.log(ctx, "catalog put refused ${e.code}", e)
                        else -> throw e
                    }
                }
                // Reached on success and on refusal.
                save("pending_put", load("pending_put").filterNot { it.name.equals(d.name, true) })
            }
            for (d in load("pending_del")) {
                // Failures are handled as for puts: a refusal leaves the queue, anything else ends
                // the sync with the deletion still queued.
                try { client.call { deleteCatalog(d.id) } } catch (e: ApiException) {
                    if (e.http !in 400..499 || e.http == 401 || e.http == 429) throw e
                    CrashLog.log(ctx, "catalog delete refused ${e.code}", e)
                }
                save("pending_del", load("pending_del").filterNot { it.id == d.id })
            }
            // The delta pull; a zero cursor asks for the full catalog and replaces the local one.
            val since = sp.getLong("since", 0L)
            // A zero cursor is sent as null.
            val r = client.call { catalog(since.takeIf { s -> s > 0 }) }
            // An empty delta with a nonzero cursor leaves the list and cursor unchanged.
            if (r.items.isNotEmpty() || since == 0L) {
                val base = (if (since == 0L) emptyMap<String, CatalogDto>() else _items.value.associateBy { it.name.lowercase() }).toMutableMap()
                // Rows flagged deleted remove the local item of that lowercase name; other rows
                // replace it or add it.
                for (d in r.items) { val k = d.name.lowercase(); if (d.isDeleted) base.remove(k) else base[k] = d }
                publish(base.values.sortedBy { it.name.lowercase() })
                // The cursor moves to the newest updatedAtMs received and never moves backward.
                sp.edit().putLong("since", maxOf(since, r.items.maxOfOrNull { it.updatedAtMs } ?: since)).apply()
            }
        }.onFailure { CrashLog.log(ctx, "catalog sync", it) }
    }
}
