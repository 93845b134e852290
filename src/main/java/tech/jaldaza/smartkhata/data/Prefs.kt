/*
 * Keeps the app's session tokens, shop details, owner settings, voice options and sync markers in
 * one encrypted SharedPreferences file, read and written through plain properties and getters.
 * Most writes use apply, while token saves, restore_done and both logout paths commit
 * synchronously. Several values are also mirrored into StateFlows (session, features, restored,
 * shopTick) so observers react without polling. These flows change only through the matching save,
 * restore or logout method, never through the single-key setters. The local PIN is stored as a
 * salted, iterated SHA-256 hex hash next to its hex salt.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tech.jaldaza.smartkhata.net.ShopOut
import tech.jaldaza.smartkhata.sync.SyncInfo
import java.security.MessageDigest

/** All sensitive tokens + small config lives here, encrypted at rest. */
class Prefs(context: Context) {

    /**
     * Any exception while opening the encrypted file deletes the whole file and opens it again, so
     * every key is lost, device_id included. An exception on the second attempt is not caught and
     * propagates out of the constructor.
     */
    private val sp: SharedPreferences = try {
        create(context)
    } catch (e: Exception) {
        // If the encrypted prefs can't be opened, reset them rather than
        // crashing on startup — user just logs in again.
        context.deleteSharedPreferences(FILE)
        create(context)
    }

    /**
     * Key names are encrypted deterministically with AES256-SIV, so the same key name always maps
     * to the same stored name and lookups work. Values use AES256-GCM under a master key built
     * with the AES256_GCM scheme.
     */
    private fun create(context: Context) =
        EncryptedSharedPreferences.create(
            context, FILE,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    /** Random id generated once and stored; survives logout. */
    val deviceId: String
        get() {
            // The id is generated on the first call and written with apply. logout never removes this
            // key, so the id survives sign-outs, but it is regenerated if the sp initializer resets
            // the file.
            var id = sp.getString("device_id", null)
            if (id == null) {
                id = java.util.UUID.randomUUID().toString()
                sp.edit().putString("device_id", id).apply()
            }
            return id
        }

    /** The backend endpoint is not user-configurable; the JVM property backend.url overrides it. */
    var baseUrl: String
        get() = System.getProperty("backend.url") ?: "https://backend.example/api/v1"
        set(_) { /* not settable */ }

    /** UI language; null = not chosen yet. */
    var language: String?
        get() = sp.getString("lang", null)
        set(v) = sp.edit().putString("lang", v).apply()

    // ---- Voice speaking -------------------------------------------------

    /** Explicit voice language from Settings. Null = follow the app language. */
    var voiceLanguage: String?
        get() = sp.getString("voice_lang", null)
        set(v) = sp.edit().putString("voice_lang", v).apply()

    /** Effective voice language: voice setting, else app language, else Hindi. */
    val voiceLang: String get() = voiceLanguage ?: (language ?: "hi")

    /** User voice speed stored in SharedPreferences. */
    var voiceSpeed: Float
        get() = sp.getFloat("voice_speed_v3", DEFAULT_VOICE_SPEED)
        set(v) = sp.edit().putFloat("voice_speed_v3", v).apply()

    /** Whether the app may speak at all ("Speak aloud"). */
    var voiceOn: Boolean
        get() = sp.getBoolean("voice_on", true)
        set(v) = sp.edit().putBoolean("voice_on", v).apply()

    /** Short beep before speaking. */
    var beepCueOn: Boolean
        get() = sp.getBoolean("voice_beep", true)
        set(v) = sp.edit().putBoolean("voice_beep", v).apply()

    /** Speak the customer name. */
    var faceAnnounceOn: Boolean
        get() = sp.getBoolean("voice_face", true)
        set(v) = sp.edit().putBoolean("voice_face", v).apply()

    /** Speak the transcript back so the user can check what was understood. */
    var understandAnnounceOn: Boolean
        get() = sp.getBoolean("voice_understand", true)
        set(v) = sp.edit().putBoolean("voice_understand", v).apply()

    /** Ask "which one?" when several customers share the same name. */
    var faceConfirmOn: Boolean
        get() = sp.getBoolean("face_confirm", true)
        set(v) = sp.edit().putBoolean("face_confirm", v).apply()

    /**
     * Tokens are null until a login stores them. These single setters do not touch the session
     * flow, which only saveTokens and the two logout methods update.
     */
    var accessToken: String?
        get() = sp.getString("access", null)
        set(v) = sp.edit().putString("access", v).apply()
    var refreshToken: String?
        get() = sp.getString("refresh", null)
        set(v) = sp.edit().putString("refresh", v).apply()

    /**
     * A missing role falls back to owner, so isOwner is true until a role is stored.
     */
    var role: String
        get() = sp.getString("role", "owner") ?: "owner"
        set(v) = sp.edit().putString("role", v).apply()
    /**
     * Shop fields default to empty strings, and saveShop overwrites all five of them together.
     */
    var shopName: String
        get() = sp.getString("shop_name", "") ?: ""
        set(v) = sp.edit().putString("shop_name", v).apply()
    var shopId: String
        get() = sp.getString("shop_id", "") ?: ""
        set(v) = sp.edit().putString("shop_id", v).apply()
    var shopAddress: String
        get() = sp.getString("shop_address", "") ?: ""
        set(v) = sp.edit().putString("shop_address", v).apply()
    var shopPhotoUrl: String
        get() = sp.getString("shop_photo", "") ?: ""
        set(v) = sp.edit().putString("shop_photo", v).apply()
    var shopLocation: String
        get() = sp.getString("shop_loc", "") ?: ""   // "lat,lng"
        set(v) = sp.edit().putString("shop_loc", v).apply()

    // ---- Feature flags ----------------------------------------------------
    private val _features by lazy { MutableStateFlow(decodeFeatures(sp.getString("features", null))) }
    val features: StateFlow<Map<String, Boolean>> get() = _features
    fun saveFeatures(f: Map<String, Boolean>?) {
        if (f == null) return                                   // keep cached map if backend omitted it
        // Each entry is written as key=1 or key=0, joined by commas, e.g. {scan=true, sms=false}
        // becomes scan=1,sms=0. Keys must not contain = or , to decode back to the same map.
        sp.edit().putString("features", f.entries.joinToString(",") { "${it.key}=${if (it.value) 1 else 0}" }).apply()
        // The flow takes the caller's map as given, so feature() sees the new flags at once.
        _features.value = f
    }
    /**
     * Keys that are absent read as false.
     */
    fun feature(key: String): Boolean = _features.value[key] == true
    /**
     * Entries that do not split into exactly two parts are dropped, and any value other than 1
     * means false. A null string gives an empty map, and so does an empty string, because it
     * splits into one entry with no = sign.
     */
    private fun decodeFeatures(s: String?): Map<String, Boolean> = s?.split(",")
        ?.mapNotNull { it.split("=").let { p -> if (p.size == 2) p[0] to (p[1] == "1") else null } }
        ?.toMap() ?: emptyMap()

    // ---- Owner settings (pulled from backend) ----------------------------
    /** Background scanning; opt-in, default OFF. */
    var bgScanOn: Boolean
        get() = sp.getBoolean("bg_scan", false)
        set(v) = sp.edit().putBoolean("bg_scan", v).apply()

    var voiceAssistantOn: Boolean
        get() = sp.getBoolean("va_on", true)
        set(v) = sp.edit().putBoolean("va_on", v).apply()

    var upiId: String
        get() = sp.getString("shop_upi", "") ?: ""; set(v) = sp.edit().putString("shop_upi", v).apply()
    /**
     * upiName has no setter here; only saveShop writes it.
     */
    val upiName: String get() = sp.getString("shop_upi_name", "") ?: ""
    /**
     * Falls back to block until the backend has sent a mode.
     */
    var creditLimitMode: String
        get() = sp.getString("shop_limit_mode", "block") ?: "block"
        set(v) = sp.edit().putString("shop_limit_mode", v).apply()
    /**
     * Until saveShop stores real values, reminders default to every 15 days, the daily summary to
     * 21:00 and the summary email to off.
     */
    val reminderIntervalDays: Int get() = sp.getInt("shop_remind", 15)
    val dailySummaryTime: String get() = sp.getString("shop_ds_time", "21:00") ?: "21:00"
    val dailySummaryEmail: Boolean get() = sp.getBoolean("shop_ds_email", false)
    /** Bumped whenever owner settings are saved, so screens can re-read
     * prefs after they load. */
    private val _shopTick = MutableStateFlow(0)
    val shopTick: kotlinx.coroutines.flow.StateFlow<Int> = _shopTick

    /**
     * The owner settings and the shop identity fields are written in two separate apply edits, and
     * then shopTick is bumped so collectors re-read these getters. shop_loc becomes "lat,lng" only
     * when both coordinates are non-null; otherwise it is empty.
     */
    fun saveShop(s: ShopOut) {
        sp.edit()
            .putString("shop_upi", s.upiId).putString("shop_upi_name", s.upiName)
            .putString("shop_limit_mode", s.creditLimitMode)
            .putInt("shop_remind", s.reminderIntervalDays)
            .putString("shop_ds_time", s.dailySummaryTime)
            .putBoolean("shop_ds_email", s.dailySummaryEmail)
            .putBoolean("shop_tester", s.isTester)
            .apply()
        // Keep the name + id, address, photo and location current.
        sp.edit().putString("shop_name", s.name).putString("shop_id", s.id)
            .putString("shop_address", s.address).putString("shop_photo", s.photoUrl)
            .putString("shop_loc", s.latitude?.let { la ->
                s.longitude?.let { lo -> "$la,$lo" } ?: ""
            } ?: "").apply()
        // Incrementing instead of toggling gives a new value on every save (0 → 1 → 2). A
        // StateFlow skips values equal to the current one, so it always emits.
        _shopTick.value = _shopTick.value + 1
    }

    /** Owner-tab unlock: true after the owner PIN was entered. */
    var ownerUnlocked: Boolean
        get() = sp.getBoolean("owner_unlocked", false)
        set(v) = sp.edit().putBoolean("owner_unlocked", v).apply()

    /** When the app last went to background (epoch ms) — drives the 1-hour
     *  relock so the owner PIN isn't asked on every switch back. 0 = not set. */
    var backgroundAtMs: Long
        get() = sp.getLong("bg_at", 0L)
        set(v) = sp.edit().putLong("bg_at", v).apply()

    var userName: String
        get() = sp.getString("user_name", "") ?: ""
        set(v) = sp.edit().putString("user_name", v).apply()

    /**
     * Sync position, 0 when none is stored. logout clears it, but logoutKeepData keeps it.
     */
    var cursor: Long
        get() = sp.getLong("cursor", 0L)
        set(v) = sp.edit().putLong("cursor", v).apply()

    /** Detailed sync state, stored as JSON; defaults when missing or unreadable. */
    var syncInfo: SyncInfo
        get() {
            // A missing string and JSON that fails to decode both yield a default SyncInfo instead
            // of an exception.
            val s = sp.getString("sync_info", null) ?: return SyncInfo()
            return runCatching { infoJson.decodeFromString(SyncInfo.serializer(), s) }.getOrDefault(SyncInfo())
        }
        set(v) = sp.edit().putString("sync_info", infoJson.encodeToString(SyncInfo.serializer(), v)).apply()
    /**
     * Declared after syncInfo, but only its getter and setter use it, and they run after
     * construction has initialised this field.
     */
    private val infoJson = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

    /** Voice-training counters (remote and local). */
    var voiceTrainingRemote: Int
        get() = sp.getInt("vt_remote", 0)
        set(v) = sp.edit().putInt("vt_remote", v).apply()
    var voiceTrainingLocal: Int
        get() = sp.getInt("vt_local", 0)
        set(v) = sp.edit().putInt("vt_local", v).apply()

    /** Emits true once the initial restore is marked done. */
    private val _restored by lazy { MutableStateFlow(sp.getBoolean("restore_done", false)) }
    /**
     * Starts from the stored restore_done flag on first access, then follows restoreDone writes
     * and logout.
     */
    val restored: kotlinx.coroutines.flow.StateFlow<Boolean> get() = _restored
    /** True once this device has pulled all history. */
    var restoreDone: Boolean
        get() = sp.getBoolean("restore_done", false)
        set(v) {
            // commit (not apply) — the flag is written synchronously.
            sp.edit().putBoolean("restore_done", v).commit()
            // The flow is set only after the synchronous commit has run, so it never shows a value
            // before the write.
            _restored.value = v
        }

    /** True once old history has been trimmed on this device. */
    var historyTrimmed: Boolean
        get() = sp.getBoolean("hist_trim", false)
        set(v) = sp.edit().putBoolean("hist_trim", v).apply()

    /** Shop id the local data was saved for. */
    var dataShopId: String
        get() = sp.getString("data_shop_id", "") ?: ""
        set(v) = sp.edit().putString("data_shop_id", v).apply()

    var biometricOn: Boolean
        get() = sp.getBoolean("bio", false)
        set(v) = sp.edit().putBoolean("bio", v).apply()

    /** Address of the paired Bluetooth reader (optional). */
    var btReaderAddress: String?
        get() = sp.getString("bt_addr", null)
        set(v) = sp.edit().putString("bt_addr", v).apply()

    val isTester: Boolean get() = sp.getBoolean("shop_tester", false)

    val isOwner: Boolean get() = role == "owner"
    /**
     * Logged in means a non-empty refresh token; the access token is not checked.
     */
    val loggedIn: Boolean get() = refreshToken.isNullOrEmpty().not()
    /**
     * A PIN counts as set once its hash exists; logout removes both the hash and the salt.
     */
    val hasPin: Boolean get() = sp.getString("pin_hash", null) != null

    /** Both tokens are written together in one synchronous commit. */
    fun saveTokens(access: String, refresh: String) {
        // Both tokens are committed before the session flips to true, so anything reacting to the
        // flow can already read them.
        sp.edit().putString("access", access).putString("refresh", refresh).commit()
        _session.value = true
    }

    /** Reactive SESSION state — lets the UI leave Login the instant tokens land,
     * instead of polling. Set false on logout. */
    private val _session = MutableStateFlow(loggedIn)
    /**
     * The initial value comes from loggedIn at construction. That works because sp is initialised
     * earlier in the class body than this field.
     */
    val session: kotlinx.coroutines.flow.StateFlow<Boolean> = _session

    // ---- Local app PIN (iterated, salted SHA-256 hash) ----

    fun setPin(pin: String) {
        // A fresh 16-byte salt on every setPin call means the same PIN gives a different stored
        // hash each time.
        val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        sp.edit()
            .putString("pin_salt", toHex(salt))
            .putString("pin_hash", hash(pin, salt))
            .apply()
    }

    fun checkPin(pin: String): Boolean {
        // With no salt stored, every PIN is rejected.
        val saltHex = sp.getString("pin_salt", null) ?: return false
        val expected = sp.getString("pin_hash", "") ?: ""
        // Compares the recomputed and stored hex strings as bytes with MessageDigest.isEqual.
        return MessageDigest.isEqual(
            hash(pin, hexToBytes(saltHex)).toByteArray(), expected.toByteArray()
        )
    }

    /** Full logout — wipes tokens, role, shop details, PIN and restore state
     *  so a later login to a DIFFERENT shop starts clean. */
    fun logout() {
        // Keys not listed here stay in the file, such as device_id, language, the voice options,
        // the UPI and reminder settings, and sync_info.
        sp.edit()
            .remove("access").remove("refresh").remove("role").remove("shop_name")
            .remove("shop_id").remove("user_name")
            .remove("cursor").remove("restore_done")
            .remove("pin_hash").remove("pin_salt").remove("bio").remove("owner_unlocked").remove("bg_at")
            .remove("shop_address").remove("shop_photo").remove("shop_loc").remove("features")
            .commit()    // synchronous
        // The in-memory flows are reset after the commit, so observers see a state that is logged
        // out, not restored, and has no features.
        _features.value = emptyMap()
        _restored.value = false
        _session.value = false
    }

    /** Sign out but KEEP the local data (customers, khata) so the user can work
     *  offline. Only the auth tokens are cleared. */
    fun logoutKeepData() {
        // Only the two tokens go. The session flow turns false, while restored and the features
        // flow keep their values.
        sp.edit()
            .remove("access").remove("refresh")
            .commit()
        // role/shop/cursor/restore_done are KEPT so offline data stays usable.
        _session.value = false
    }

    private fun hash(pin: String, salt: ByteArray): String {
        // The first round digests salt, PIN bytes and salt again. Each later round digests the
        // previous 32-byte digest plus the 16-byte salt, 48 bytes in all, for 20000 rounds.
        var h = salt + pin.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        repeat(20000) { h = md.digest(h + salt) }   // iterated SHA-256
        // The final 32-byte digest becomes 64 lowercase hex characters.
        return toHex(h)
    }

    /**
     * %02x renders each byte as two digits, negative bytes included, e.g. -1 becomes ff.
     */
    private fun toHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Reverses toHex for even-length strings: each two-character chunk is parsed in base 16, so
     * "ff" gives 255, which converts to the byte -1.
     */
    private fun hexToBytes(s: String) =
        s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    companion object {
        // Name of the encrypted preferences file; the sp fallback deletes the file by this name.
        private const val FILE = "sk_secure"
        /** 1-hour grace: within it the Owner tab needs no PIN on return. */
        const val RELOCK_AFTER_MS = 60 * 60 * 1000L
        /** 1.0 = Android's normal speaking speed. */
        const val DEFAULT_VOICE_SPEED = 1.0f
    }
}
