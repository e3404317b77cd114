package app.renlevo.android.model

/** What a tapped artist resolves to. */
sealed interface ArtistSelection {
    data object None : ArtistSelection
    data class One(val artistId: String) : ArtistSelection
    data class Several(val artists: List<NowPlayingArtistEntry>) : ArtistSelection

    companion object {
        /** Several artists → a choice; one → that artist; none → [None]. */
        fun forTrack(track: Track): ArtistSelection {
            val artists = ArtistEntryExtractor.getDistinctArtists(track)
            // Only several distinct artists offer a choice.
            if (artists.size > 1) return Several(artists)
            // With one or no extracted artist, the track's own artistId wins, and the extracted
            // entry is only a fallback.
            val id = track.artistId ?: artists.firstOrNull()?.id
            return if (id != null) One(id) else None
        }
    }
}
