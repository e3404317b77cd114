package app.renlevo.android.model

/**
 * Player-free helpers for deriving cover art from a track's artist.
 */
internal object ArtistFilter {
    /**
     * Whether [track] has a usable artist name and [TrackMatcher] matches it against that name.
     */
    fun matchesArtist(track: Track): Boolean =
        ArtistTitleMatcher.matchesAlbumArtist(track, usableArtist(track) ?: return false)

    /**
     * The cover-art option for an artist open. It is an artist-name cover when [enabled] and
     * [showArtist] are set and [artist] is present, and the album's own art otherwise.
     */
    fun artistOption(enabled: Boolean, showArtist: Boolean, artist: String?): CoverArt {
        // Only null is rejected here, so an empty or blank artist still yields a UrlCoverArt.
        val usableArtist = artist.takeIf { enabled && showArtist && it != null }
        return if (usableArtist == null) CoverArt.AlbumArt else CoverArt.UrlCoverArt(usableArtist)
    }

    /**
     * The track's artist, unchanged, when it is more than tabs and space separators; else null.
     */
    fun usableArtist(track: Track): String? {
        val artist = track.artist ?: return null
        val trimmed = artist.trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
        // The untrimmed original is returned.
        return if (trimmed.isNotEmpty()) artist else null
    }

}
