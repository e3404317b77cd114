package app.renlevo.android.model

/**
 * Builds the identity keys and sort orders used to group tracks by album or artist.
 */
object TrackGrouping {

    /** A keyed group of tracks with its display name, artist and cover art id. */
    data class Group(
        val key: String,
        val name: String?,
        val artist: String?,
        val coverArtId: String?,
        val tracks: List<Track>,
    )

    /** Stable album identity: id when present, else `name:<album>` so null-id albums cluster. */
    fun Track.albumKey(): String = albumId ?: "name:${album ?: ""}"

    /** Stable artist identity: prefer a non-empty albumArtist, else `artist:<normalized artist>`. */
    fun artistKey(albumArtist: String?, artist: String?): String =
        albumArtist?.takeIf { it.isNotEmpty() } ?: ("artist:" + (artist ?: "").normalizeKey())

    /** Group identity: non-empty album id; else the normalized browse-group; else artistKey. */
    fun groupKey(albumId: String?, groupAlbum: String?, albumArtist: String?, artist: String?): String =
        albumId?.takeIf { it.isNotEmpty() }
            ?: groupAlbum?.normalizeKey()?.takeIf { it.isNotEmpty() }?.let { "artist:$it" }
            ?: artistKey(albumArtist, artist)

    /** Pick the first non-blank name across a batch, else the first non-empty fallback. */
    fun firstNonBlank(names: List<String?>, fallbacks: List<String?>): String? =
        names.filterNotNull().firstOrNull { it.isNotBlank() } ?: fallbacks.firstOrNull { !it.isNullOrEmpty() }

    /** The batch's artist name: first non-blank albumArtist, else the first non-empty artist. */
    fun resolveArtist(songs: List<Track>): String? =
        firstNonBlank(songs.map { it.albumArtist }, songs.map { it.artist })

    /**
     * Trims and lowercases so spacing or case differences share one key, e.g. "  The Band " and
     * "the band" both become "the band"; a non-empty albumArtist in artistKey is used as is,
     * without this step.
     */
    private fun String.normalizeKey(): String = trim().lowercase()

    /** Disc/track sort keys (nullish → 1/0). */
    private fun Track.discOrOne(): Int = discNumber ?: 1
    /**
     * A null track number becomes 0, so it sorts before track 1 on its disc; a null disc counts as
     * disc 1.
     */
    private fun Track.trackOrZero(): Int = trackNumber ?: 0

    /** Sort within a group: disc → track, null disc→1, null track→0. */
    private val TrackDiscOrder: Comparator<Track> =
        compareBy({ it.discOrOne() }, { it.trackOrZero() })

    /** Album-view order: album → album key → disc → track. */
    private val TrackAlbumDiscOrder: Comparator<Track> =
        Comparator<Track> { a, b ->
            naturalCompare(a.album, b.album)
        }.thenBy { it.albumKey() }
            .thenBy { it.discOrOne() }
            .thenBy { it.trackOrZero() }

    /** Group ordering by display name with key as a stable tie-break. */
    private val GroupNameOrder: Comparator<Group> =
        Comparator<Group> { a, b -> naturalCompare(a.name ?: "", b.name ?: "") }
            .thenBy { it.key }
}
