package tech.jaldaza.smartkhata.lang

import java.util.Locale

/** A language the kiosk can run in. */
data class AppLanguage(
    val code: String,          // "hi", "en"
    val displayName: String,   // name of the language in itself
    val ttsLocale: Locale,     // text-to-speech locale
    val speechLocale: String,  // BCP-47 tag for speech recognition
)
