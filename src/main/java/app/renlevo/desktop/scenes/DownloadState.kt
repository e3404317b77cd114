package app.renlevo.desktop.scenes

/**
 * The download state of a whole collection of tracks.
 */
enum class DownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    UNAVAILABLE;

    companion object {
        /**
         * Resolve a track group's [DownloadState] from its [ids] against the three per-track-id
         * sets. `Unavailable` takes priority over all others, then `Downloaded` (only for a
         * non-empty group whose tracks are all downloaded), then `Downloading`.
         */
        fun resolve(
            ids: List<String>,
            downloadedIds: Set<String>,
            downloadingIds: Set<String>,
            unavailableIds: Set<String>,
        ): DownloadState = when {
            ids.any { it in unavailableIds } -> UNAVAILABLE
            // The isNotEmpty check is needed because all() is true for an empty list. Without it
            // an empty group would resolve to DOWNLOADED; with it, it resolves to NOT_DOWNLOADED.
            ids.isNotEmpty() && ids.all { it in downloadedIds } -> DOWNLOADED
            ids.any { it in downloadingIds } -> DOWNLOADING
            else -> NOT_DOWNLOADED
        }
    }
}
