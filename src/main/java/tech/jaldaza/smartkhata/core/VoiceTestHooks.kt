package tech.jaldaza.smartkhata.core

/**
 * Test-only hooks for the voice pipeline: [listen] and [clip] stand in for
 * the real audio paths, [online] overrides the network state.
 */
object VoiceTestHooks {
    /** Mock listen: given a time budget in ms, returns the listen result. */
    @Volatile var listen: (suspend (budgetMs: Long) -> ListenResult)? = null

    /** Mock clip capture: given a duration in ms, returns the clip bytes with a Long value. */
    @Volatile var clip: (suspend (ms: Long) -> Pair<ByteArray, Long>)? = null

    /** Overridden online state; null when not set. */
    @Volatile var online: Boolean? = null

    /** True when a listen or clip mock is installed. */
    val active get() = listen != null || clip != null
}
