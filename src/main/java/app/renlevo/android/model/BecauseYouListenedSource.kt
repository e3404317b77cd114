package app.renlevo.android.model

/**
 * Supplies the played tracks the "because you listened to" shelf is built from.
 */
interface BecauseYouListenedSource {
    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun fetchEntries(): List<BecauseYouListenedEntry>
}
