package app.renlevo.android.model

/**
 * Merges the metadata of a second copy of a track into the first: the first keeps its identity,
 * tag fields of the second win and fall back through the album and the first track.
 */
object TrackMerger {
    fun mergeTrack(base: Track, extra: Track, album: Album, applyExtraMetadata: Boolean): Track {
        // Without applyExtraMetadata, title, artist and album stay as in base. A blank extra title
        // also falls back to base.
        val title = if (applyExtraMetadata) extra.title.ifBlank { base.title } else base.title
        val artist = if (applyExtraMetadata) extra.artist ?: base.artist else base.artist
        val trackAlbum = if (applyExtraMetadata) extra.album ?: base.album else base.album
        // Unlike the three fields above, these take extra's values whatever applyExtraMetadata
        // says.
        val playCount = extra.playCount ?: base.playCount
        // Album-level values sit between extra and base in the fallback order.
        val albumArtist = extra.albumArtist ?: album.artist ?: base.albumArtist
        val albumArtistId = extra.albumArtistId ?: album.artistId ?: base.albumArtistId
        val year = extra.year ?: album.year ?: base.year
        val trackNumber = extra.trackNumber ?: base.trackNumber
        val discNumber = extra.discNumber ?: base.discNumber
        val genre = extra.genre ?: album.genre ?: base.genre
        val genres = GenreCollector.genresOrFallback(base.genres, GenreCollector.genresOf(extra))
        val replayGainTrackDb = extra.replayGainTrackDb ?: base.replayGainTrackDb
        val replayGainAlbumDb = extra.replayGainAlbumDb ?: base.replayGainAlbumDb
        val replayGainTrackPeak = extra.replayGainTrackPeak ?: base.replayGainTrackPeak
        // starredAt and userRating come from extra unconditionally, so a null there clears base's
        // value.
        return base.copy(
            title = title,
            artist = artist,
            album = trackAlbum,
            trackNumber = trackNumber,
            discNumber = discNumber,
            year = year,
            genre = genre,
            genres = genres,
            albumArtist = albumArtist,
            albumArtistId = albumArtistId,
            playCount = playCount,
            starredAt = extra.starredAt,
            userRating = extra.userRating,
            replayGainTrackDb = replayGainTrackDb,
            replayGainAlbumDb = replayGainAlbumDb,
            replayGainTrackPeak = replayGainTrackPeak,
            contributors = mergeContributors(base, extra),
        )
    }

    // The composer credits of extra replace those of base, other roles keep their order. Without
    // composers on extra the base list is returned unchanged.
    fun mergeContributors(base: Track, extra: Track): List<RoleCredit> =
        if (extra.composers.isEmpty()) {
            base.contributors
        } else {
            // Role matching ignores case, and extra's composers are appended after base's
            // remaining roles.
            base.contributors.filterNot { it.role.equals("composer", ignoreCase = true) } +
                extra.contributors.filter { it.role.equals("composer", ignoreCase = true) }
        }
}
