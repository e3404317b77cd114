/*
 * A ranked track's title, artist, play count and optional artist mbid.
 */
package app.renlevo.android.api.enrich

data class LastFmRankedTrack(
    val title: String,
    val artist: String,
    val plays: Long,
    val artistMbid: String?,
)
