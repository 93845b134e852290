package tech.jaldaza.smartkhata.net

/** API failure with its HTTP status and error code. [messages] is keyed by locale code (e.g. `en`). */
class ApiException(
    val http: Int,
    val code: String,
    private val messages: Map<String, String>,
) : Exception(code) {
    /** Message resolved for [lang], falling back to English, then the raw code. */
    fun message(lang: String): String = messages[lang] ?: messages["en"] ?: code
}
