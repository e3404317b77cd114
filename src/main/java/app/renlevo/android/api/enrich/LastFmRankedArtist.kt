/*
 * An artist name with its play count from a top-artists ranking.
 */
package app.renlevo.android.api.enrich

data class LastFmRankedArtist(
    val name: String,
    val plays: Long,
)
