/*
 * Suspends the caller for a given time without blocking a thread.
 */
package tech.jaldaza.smartkhata.core

import kotlinx.coroutines.delay

/** Awaited pause of [ms] milliseconds. */
internal suspend fun VoiceController.pause(ms: Long) {
    delay(ms)
}
