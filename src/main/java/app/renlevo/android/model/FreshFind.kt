/*
 * Holds one suggested track or artist and derives its display label, its seed-based subtitle and,
 * for tracks only, a playable Track.
 */
package app.renlevo.android.model

data class FreshFind(
    val kind: FreshFindKind,
    val title: String,
    val artist: String,
    val origin: FreshFindOrigin,
    private val seed: String? = null,
    val streamingId: String? = null,
    val album: String? = null,
    private val coverArtId: String? = null,
) {
    val label: String
        get() = FreshFindMatcher.buildKey(kind, artist, title)

    val coverArt: MusicSource?
        get() = MusicSource.fromId(streamingId)

    /**
     * With no seed or an empty seed this returns just the artist; otherwise the formatter gets
     * artist then seed, giving "X · similar to Y" by default.
     */
    fun formatWithSeed(formatter: (String, String) -> String = ::formatSimilarTo): String {
        val seedValue = seed
        if (seedValue.isNullOrEmpty()) {
            return artist
        }
        return formatter(artist, seedValue)
    }

    /**
     * Yields null for anything but a TRACK kind or when streamingId is null, because the track id
     * comes from streamingId.
     */
    fun toTrack(): Track? {
        if (kind != FreshFindKind.TRACK) {
            return null
        }
        val trackId = streamingId ?: return null
        return Track(
            id = trackId,
            title = title,
            album = album,
            artist = artist,
            coverArtId = coverArtId,
        )
    }
}

private fun formatSimilarTo(baseArtist: String, seed: String): String {
    return "$baseArtist · similar to $seed"
}
