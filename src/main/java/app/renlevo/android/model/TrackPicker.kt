package app.renlevo.android.model

/**
 * Builds shuffle seeds, and picks the top artist, that artist's most played song
 * and the last play from a play history.
 */
object TrackPicker {

    /** Seed for [songId]; a blank or missing [standardSeedId] falls back to [songId]. */
    fun seed(songId: String, standardSeedId: String?, label: String): Seed =
        Seed(
            sonicSongId = songId,
            standardSeedId = standardSeedId?.takeIf { it.isNotBlank() } ?: songId,
            label = label,
            excludeId = null,
        )

    /** Seed for [songId] that also excludes that song. */
    fun trackSeed(songId: String, label: String): Seed =
        Seed(sonicSongId = songId, standardSeedId = songId, label = label, excludeId = songId)

    /**
     * Sorts [plays] newest first and drops those without an artist. Within [windowMs]
     * before [nowMs] it finds the most played artist and that artist's most played song.
     * The newest play with an artist becomes the last play.
     */
    fun <P> pick(
        plays: List<P>,
        nowMs: Long,
        songKey: (P) -> String,
        artistOf: (P) -> String?,
        playedAt: (P) -> Long,
        // 14 days
        windowMs: Long = 1_209_600_000L,
    ): Picked<P> {
        // Sorting before filtering leaves every list below newest first, so each firstOrNull picks
        // the most recent play.
        val withArtist = plays
            .sortedByDescending { playedAt(it) }
            .filter { !artistOf(it).isNullOrBlank() }
        // A play exactly at the cutoff still counts; the default window is 1_209_600_000 ms (14
        // days).
        val cutoff = nowMs - windowMs
        val recent = withArtist.filter { playedAt(it) >= cutoff }
        // The !! holds because withArtist has no null or blank artists. An empty window gives a
        // null artist, and every later value is empty or null.
        val topArtist = recent
            .groupingBy { artistOf(it)!! }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
        val artistPlays = recent.filter { artistOf(it) == topArtist }
        val songCounts = artistPlays.groupingBy { songKey(it) }.eachCount()
        // Ties between songs go to the most recently played one. With A and B both at 2 plays and
        // B played last, B's newest play is returned.
        val artistSong = songCounts.values.maxOrNull()?.let { max ->
            artistPlays.firstOrNull { songCounts[songKey(it)] == max }
        }
        // The last play comes from all plays with an artist, so it can lie outside the window. It
        // is null only when no play has an artist.
        return Picked(topArtist, artistSong, withArtist.firstOrNull())
    }

    data class Picked<P>(
        val topArtist: String?,
        val artistSong: P?,
        val lastPlay: P?,
    )

    data class Seed(
        val sonicSongId: String?,
        val standardSeedId: String,
        val label: String,
        val excludeId: String?,
    )
}
