package app.renlevo.android.model

/**
 * Raw album row as returned by the server. Besides the plain album fields it
 * carries a [tags] map whose `recordlabel` values become the album's record
 * labels.
 */
data class NavidromeAlbumRow(
    val id: String,
    val libraryId: String?,
    val name: String,
    val artist: String?,
    val artistId: String?,
    val year: Int?,
    val songCount: Int?,
    val duration: Int?,
    val playCount: Int?,
    val userRating: Int?,
    val created: String?,
    val starredAt: String?,
    val genre: String?,
    val genresList: List<String>,
    val tags: Map<String, List<String>>,
) {
    /**
     * Project to the domain [Album]. The album id doubles as the cover art id.
     */
    fun toAlbum(): Album {
        // Record labels come from the `recordlabel` tag, skipping empty and "none" values.
        val labelValues = tags["recordlabel"].orEmpty()
        // The "none" check ignores case, so "None" is dropped too. Whitespace-only values,
        // duplicates and tag order are kept. A missing tag yields an empty list.
        val legacy = labelValues
            .filter { it.isNotEmpty() && it.lowercase() != "none" }

        return Album(
            id = id,
            name = name,
            artist = artist,
            artistId = artistId,
            coverArtId = id,
            year = year,
            duration = duration,
            genre = genre,
            songCount = songCount,
            playCount = playCount,
            created = created,
            starredAt = starredAt,
            userRating = userRating,
            recordLabels = legacy,
            genres = genresList,
        )
    }
}
