/*
 * Builds the app's HTTP stack around the tokens and base URL held in Prefs. Every request passes
 * an interceptor that adds the stored bearer token. On a 401, the authenticator refreshes the
 * tokens under a shared lock and retries once; if the server rejects the refresh, it signals
 * sessionLost. The Api proxy is cached per base URL, call turns Retrofit HTTP errors into
 * ApiException, and wsUrl derives the websocket address.
 */
package tech.jaldaza.smartkhata.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import tech.jaldaza.smartkhata.data.Prefs

class ApiClient(private val prefs: Prefs) {

    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
    }

    /**
     * A buffer of one lets tryEmit from the authenticator thread succeed without suspending; a
     * second signal while one is still buffered is dropped.
     */
    private val _sessionLost = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionLost: SharedFlow<Unit> = _sessionLost

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            val builder = req.newBuilder()
            // A request that already carries an Authorization header keeps it; with no stored
            // token the request goes out unauthenticated.
            prefs.accessToken?.let { t ->
                if (req.header("Authorization") == null) builder.header("Authorization", "Bearer $t")
            }
            chain.proceed(builder.build())
        }
        .authenticator { _, response -> refreshAndRetry(response) }
        .build()

    private val refreshLock = Any()

    /**
     * Holds the proxy together with the base URL it was built for, so changing prefs.baseUrl
     * builds a new proxy on the next access.
     */
    @Volatile
    private var cached: Pair<String, Api>? = null
    val api: Api
        get() {
            val base = prefs.baseUrl.trimEnd('/') + "/"
            cached?.let { if (it.first == base) return it.second }
            val created = Retrofit.Builder()
                .baseUrl(base)
                .client(http)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(Api::class.java)
            cached = base to created
            return created
        }

    // Called on 401. Try a refresh, then retry the request once.
    private fun refreshAndRetry(response: Response): Request? {
        // A 401 from a refresh call sent through this client gives up instead of refreshing again.
        if (response.request.url.encodedPath.endsWith("/auth/refresh")) return null
        // A count of 2 means this request was already retried once, so returning null lets OkHttp
        // hand back the 401.
        if (responseCount(response) >= 2) return null
        val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
        return synchronized(refreshLock) {
            val current = prefs.accessToken
            // If the stored token differs from the one this request sent, another thread refreshed
            // while this one waited for the lock.
            if (current != null && current != sent) {
                // Another request already refreshed it; just retry with the new token.
                return@synchronized response.request.newBuilder()
                    .header("Authorization", "Bearer $current").build()
            }
            val refresh = prefs.refreshToken ?: return@synchronized null
            val body = json.encodeToString(RefreshIn.serializer(), RefreshIn(refresh))
            val req = Request.Builder()
                .url(prefs.baseUrl.trimEnd('/') + "/auth/refresh")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            try {
                // A separate client with no interceptor or authenticator, so the refresh call
                // cannot re-enter this method while the lock is held.
                OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build()
                    .newCall(req).execute().use { r ->
                        if (r.code == 401 || r.code == 403) {
                            // Only the access token is cleared; listeners on sessionLost decide
                            // what follows.
                            prefs.accessToken = null
                            _sessionLost.tryEmit(Unit)
                            return@synchronized null
                        }
                        if (!r.isSuccessful) return@synchronized null
                        val tokens = json.decodeFromString(
                            TokensOut.serializer(),
                            r.body!!.string(),
                        )
                        prefs.saveTokens(tokens.accessToken, tokens.refreshToken)
                        response.request.newBuilder()
                            .header("Authorization", "Bearer ${tokens.accessToken}").build()
                    }
            } catch (e: IOException) {
                // A network failure during refresh yields null, so the caller sees the original
                // 401.
                null
            }
        }
    }

    private fun responseCount(r: Response): Int {
        // A first 401 has no prior response and counts 1; a 401 on the retried request counts 2.
        var c = 1
        var prior = r.priorResponse
        while (prior != null) {
            c++
            prior = prior.priorResponse
        }
        return c
    }

    suspend fun <T> call(block: suspend Api.() -> T): T = try {
        api.block()
    } catch (e: HttpException) {
        val raw = e.response()?.errorBody()?.string().orEmpty()
        // A malformed or empty error body leaves parsed null, and the fallbacks below apply.
        val parsed = runCatching { json.decodeFromString(ApiErrorBody.serializer(), raw) }.getOrNull()
        val msgs = buildMap {
            parsed?.messages?.let { putAll(it) }
            // putIfAbsent lets entries from the messages map win over the single-language fields.
            parsed?.message?.takeIf { it.isNotEmpty() }?.let { putIfAbsent("en", it) }
            parsed?.messageHi?.takeIf { it.isNotEmpty() }?.let { putIfAbsent("hi", it) }
        }
        // With no error code in the body, a 409 becomes "HTTP_409". Exceptions other than
        // HttpException propagate unchanged.
        throw ApiException(e.code(), parsed?.error?.ifEmpty { null } ?: "HTTP_${e.code()}", msgs)
    }

    /** Builds the websocket URL carrying the access token. */
    fun wsUrl(): String {
        val b = prefs.baseUrl.trimEnd('/')
        val scheme = when {
            b.startsWith("https://") -> "wss://" + b.removePrefix("https://")
            b.startsWith("http://") -> "ws://" + b.removePrefix("http://")
            else -> b
        }
        return "$scheme/ws?token=${prefs.accessToken.orEmpty()}"
    }
}
