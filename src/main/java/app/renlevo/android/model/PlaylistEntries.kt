/*
 * Value holding a playlist's id, name, song ids and undecodable count.
 */
package app.renlevo.android.model

data class PlaylistEntries(
    val playlistId: String,
    val name: String,
    val songIds: List<String>,
    val undecodable: Int
)
