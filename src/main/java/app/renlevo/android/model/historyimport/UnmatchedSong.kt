/*
 * Plain value holding a song title and artist with an integer play count.
 */
package app.renlevo.android.model.historyimport

data class UnmatchedSong(
    val title: String,
    val artist: String,
    val plays: Int,
)
