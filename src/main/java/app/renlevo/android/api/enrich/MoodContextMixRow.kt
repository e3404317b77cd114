/*
 * Holds an artist and track with a context play count and total plays.
 */
package app.renlevo.android.api.enrich

data class MoodContextMixRow(
    val artist: String,
    val track: String,
    val contextPlays: Int,
    val totalPlays: Int,
)
