package app.renlevo.android.model

object TrackMatcher2 {
    fun trimOrEmpty(s: String?): String = s?.trim().orEmpty()

    fun findTrack(tracks: List<Track>, title: String?, artist: String?): Track? {
        val title = trimOrEmpty(title)
        // A blank title never matches, whatever the artist.
        if (title.isEmpty()) {
            return null
        }
        // The first match in list order wins, and titles compare trimmed and case-insensitively.
        return tracks.firstOrNull { track ->
            track.title.trim().equals(title, ignoreCase = true) && hasArtist(artist, track)
        }
    }

    /**
     * A null or blank artist matches any track.
     */
    fun hasArtist(artist: String?, track: Track): Boolean =
        artist.isNullOrBlank() ||
            track.credits.any { ArtistNames.sameArtist(artist, it.name) } ||
            ArtistNames.sameArtist(artist, track.artist)
}
