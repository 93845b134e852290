/*
 * Lists the ways a listen session can end, from OK to the reasons it gave no usable words.
 */
package tech.jaldaza.smartkhata.core

/** Why a listen session returned no usable words (pure data). */
enum class ListenStatus {
    OK, NO_SPEECH, NETWORK, NO_PERMISSION,
    /** The device's speech pack doesn't support the requested language
     *  (recognizer error 12 / 13). */
    LANGUAGE_UNAVAILABLE,
    BUSY, UNAVAILABLE, ERROR,
}
