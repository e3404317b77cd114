package app.renlevo.android.model.offline

/**
 * Offline source selection. "Prefer downloads" always picks downloads; with no network and no
 * cached offline playlists the live source is used; otherwise an indexed track plays from the
 * Synced Offline copy and any other from downloads.
 */
object SourceSelector {
    /**
     * @param online Whether the device currently has a network.
     * @param forceDownloads "Prefer downloads" is on.
     * @param hasCachedOffline At least one playlist cached via Synced Offline.
     * @param isIndexed Whether the specific track is already in the Synced Offline index.
     * @return Which source the player should use for the track.
     */
    fun selectSource(
        online: Boolean,
        forceDownloads: Boolean,
        hasCachedOffline: Boolean,
        isIndexed: Boolean,
    ): OfflineSource {
        // Checked first, so "prefer downloads" wins even when offline with nothing cached.
        if (forceDownloads) return OfflineSource.DOWNLOADS
        // Offline with no cached playlists never yields a Synced Offline or Downloads source.
        if (!online && !hasCachedOffline) return OfflineSource.LIVE
        // Reached when online or with a cache; only the track's index membership decides.
        return if (isIndexed) OfflineSource.SYNCED_OFFLINE else OfflineSource.DOWNLOADS
    }

    /** Whether the mirror may fetch now: it is on, and the link is unmetered or any link will do. */
    fun isAllowed(wifiOnly: Boolean, isUnmetered: Boolean, enabled: Boolean): Boolean = enabled && (!wifiOnly || isUnmetered)

    /**
     * Ready when online or in offline mode, and a current track is set.
     */
    fun isReady(isOnlineAvailable: Boolean, isOfflineModeActive: Boolean, hasCurrentTrack: Boolean): Boolean =
        (isOnlineAvailable || isOfflineModeActive) && hasCurrentTrack
}
