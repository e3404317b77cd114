/*
 * Holds a saved snapshot of the player queue: all track ids, the position, the elapsed time and
 * display details of the current track. create builds it from a track list. An index outside the
 * list leaves the current-track fields null but still stores that index as position.
 */
package app.renlevo.android.model

data class SavedPlayQueuePlayerState(
    val playRequestCount: Long,
    val queueIds: List<String>,
    val position: Int,
    val currentTrackId: String?,
    val currentTitle: String?,
    val currentArtist: String?,
    val coverArtId: String?,
    val elapsedMs: Long
) {
    companion object {
        /**
         * The default playRequestCount reads PlayCounter.counter anew at each call.
         */
        fun create(
            tracks: List<Track>,
            index: Int,
            elapsedMs: Long,
            playRequestCount: Long = PlayCounter.counter
        ): SavedPlayQueuePlayerState {
            val current = tracks.getOrNull(index)
            return SavedPlayQueuePlayerState(
                playRequestCount = playRequestCount,
                queueIds = tracks.map { track -> track.id },
                position = index,
                currentTrackId = current?.id,
                currentTitle = current?.title,
                currentArtist = current?.let { track -> SeedBuilder.artistDisplay(track) },
                coverArtId = current?.coverArtId,
                elapsedMs = elapsedMs
            )
        }
    }
}
