package app.renlevo.desktop.scenes

import app.renlevo.android.model.FavouriteChipSmartPlaylist.ChipKind

/**
 * User-facing wording for saving a Smart Playlist.
 */
object SmartPlaylistMessages {
    /** The song count, e.g. "3 of 10 songs". */
    fun songCountText(count: Int, total: Int): String = "$count of $total songs"

    /** Feedback after a save. [dropped] are the fields Smart Playlist rules have no operator for. */
    fun savedPlaylistMessage(name: String, dropped: List<ChipKind>): String {
        // The second sentence is added only when some fields were dropped; for example [MOOD,
        // DOWNLOADED] yields "Mood, Downloaded".
        var line = "Saved \"$name\" to Smart Playlists."
        if (dropped.isNotEmpty()) {
            val labels = dropped.joinToString(", ") { k ->
                when (k) {
                    ChipKind.MOOD -> "Mood"
                    ChipKind.DOWNLOADED -> "Downloaded"
                }
            }
            line += " Smart Playlist rules have no field for $labels, so the playlist does not apply it."
        }
        return line
    }
}
