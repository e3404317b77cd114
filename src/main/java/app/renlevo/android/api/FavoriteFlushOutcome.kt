package app.renlevo.android.api

/**
 * How one favorites flush pass ended. [sent] keys were sent; [stoppedOffline] means the pass stopped offline.
 * [dropped] keys were refused by the server.
 */
data class FavoriteFlushOutcome(
    val sent: List<FavoriteKey>,
    val stoppedOffline: Boolean,
    val dropped: List<FavoriteKey> = emptyList(),
    val deliveredKept: Boolean = true,
) {
    /** The send state of [key]: [FavoriteSendState.QUEUED] while [queued], else REFUSED if it is in [dropped], else
     * SENT. */
    fun sendStateOf(
        key: FavoriteKey,
        queued: Boolean,
    ): FavoriteSendState = when {
        // QUEUED takes precedence over dropped, so a key that is still queued never reports
        // REFUSED.
        queued -> FavoriteSendState.QUEUED
        key in dropped -> FavoriteSendState.REFUSED
        else -> FavoriteSendState.SENT
    }
}
