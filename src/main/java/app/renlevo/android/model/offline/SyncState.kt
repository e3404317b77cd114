package app.renlevo.android.model.offline

/**
 * Library sync state shown for a server.
 */
sealed interface SyncState {
    /** Nothing synced yet. */
    data object NotSynced : SyncState

    /** Last sync completed at [completedAtMs]; [justNow] flags a recent completion. */
    data class Synced(val completedAtMs: Long, val justNow: Boolean, val albumCount: Int) : SyncState

    /** Last sync attempt failed. */
    data object Failed : SyncState

    /** Last sync attempt failed but a prior copy completed at [completedAtMs] exists. */
    data class FailedShowingCopy(val completedAtMs: Long, val justNow: Boolean) : SyncState

    /** Transient states while a sync is running. */
    data object Checking : SyncState
    /**
     * Only the album and song phases carry a count.
     */
    data object SyncingArtists : SyncState
    data class SyncingAlbums(val count: Int) : SyncState
    data class SyncingSongs(val count: Int) : SyncState

    /** Sync is off for this server. */
    data object Off : SyncState
}
