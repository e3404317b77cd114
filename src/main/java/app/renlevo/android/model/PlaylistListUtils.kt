package app.renlevo.android.model

/**
 * Pure helpers behind the multi-select "Move to playlist" bulk-move flow.
 */
object PlaylistListUtils {

    /** True when [titles] contains exactly one distinct value (non-empty). */
    fun isSingleDistinct(titles: List<String>): Boolean =
        countDistinct(titles) == 1

    /** Number of distinct values in [titles]. */
    fun countDistinct(titles: List<String>): Int = titles.toSet().size

    /** Number of distinct values present in both lists. */
    fun countShared(a: List<String>, b: List<String>): Int =
        a.toSet().intersect(b.toSet()).size

    /**
     * Indices of every occurrence of [songId] in [songIds], highest first, so
     * removing them in this order keeps the remaining indices valid.
     */
    fun indicesOf(songId: String, songIds: List<String>): List<Int> =
        songIds.indices
            .filter { songIds[it] == songId }
            .sortedDescending()

    /**
     * Whether [actual] is the position this removal expected, with no
     * occurrences remaining. An unknown (null) position is rejected.
     */
    fun isExpectedPosition(
        actual: Int?,
        expected: Int,
        remainingOccurrences: Int,
    ): Boolean = remainingOccurrences == 0 && actual == expected

    /**
     * Whether a playlist should be left alone: [actualPosition] is the size of
     * [expectedSongIds], nothing of the song remains, and [songIds] equals
     * [expectedSongIds].
     */
    fun isUnchanged(
        songIds: List<String>,
        actualPosition: Int?,
        expectedSongIds: List<String>,
        remainingOccurrences: Int,
    ): Boolean =
        isExpectedPosition(actualPosition, expectedSongIds.size, remainingOccurrences) &&
            songIds == expectedSongIds

    /**
     * What a [PlaylistEntries] read means for the song it was asked about.
     *
     * A missing read, or one with undecodable entries, has an unknown
     * membership rather than an empty one.
     */
    fun findPosition(
        songId: String,
        entries: PlaylistEntries?,
    ): SongHold = when {
        // A missing read is Unknown, never NotHeld.
        entries == null -> SongHold.Unknown
        // Uses the first occurrence and counts from 1: songIds [x, s, s] give position 2 with
        // trackCount 3. A match counts even when some entries were undecodable.
        entries.songIds.indexOf(songId).let { it >= 0 } ->
            SongHold.Held(
                PlaylistSongPlace(
                    playlistId = entries.playlistId,
                    playlistName = entries.name,
                    trackCount = entries.songIds.size,
                    position = entries.songIds.indexOf(songId) + 1,
                ),
            )
        // Absence is trusted only when every entry decoded, because the song may be among the
        // undecodable ones.
        entries.undecodable == 0 -> SongHold.NotHeld
        else -> SongHold.Unknown
    }

    /**
     * The positions found in [byPlaylist] for the distinct entries of [songs],
     * in [songs] order; entries without a position are skipped.
     */
    fun resolvePositions(
        byPlaylist: Map<String, PlaylistSongPlace>,
        songs: List<String>,
    ): List<PlaylistSongPlace> =
        songs.distinct().mapNotNull { byPlaylist[it] }

    /** The label for a playlist progress event: "2 of 5 in". */
    fun formatProgress(done: Int, total: Int): String =
        "$done of $total in"

    /**
     * Human summary of a finished move, e.g.
     * `Added to 2 playlists, removed from 1`, or null when nothing changed.
     */
    fun describeChange(addedCount: Int, removedCount: Int): String? = when {
        // (2, 1) gives "Added to 2 playlists, removed from 1 playlist". Counts of zero or below
        // are left out, and if both are, the result is null.
        addedCount > 0 && removedCount > 0 ->
            "Added to ${pluralizePlaylists(addedCount)}, removed from ${pluralizePlaylists(removedCount)}"
        addedCount > 0 -> "Added to ${pluralizePlaylists(addedCount)}"
        removedCount > 0 -> "Removed from ${pluralizePlaylists(removedCount)}"
        else -> null
    }

    /**
     * Names the playlists a failure came from and passes the failure message
     * through verbatim.
     */
    fun describeFailure(failedPlaylistNames: List<String>, failureMessage: String): String =
        if (failedPlaylistNames.isEmpty()) failureMessage
        else "Couldn't remove from ${failedPlaylistNames.joinToString(", ")}: $failureMessage"

    /**
     * Only exactly 1 is singular; describeChange passes only positive counts.
     */
    private fun pluralizePlaylists(count: Int): String =
        if (count == 1) "1 playlist" else "$count playlists"
}
