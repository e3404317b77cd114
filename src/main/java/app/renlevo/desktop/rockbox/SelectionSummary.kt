/*
 * Builds a short display label for a sync selection, adding a pluralized count for each non-empty
 * ID set in artist, album, playlist order.
 */
package app.renlevo.desktop.rockbox

/** Formats the selection for display ("Entire library", "3 artists, 2 albums"). */
fun summarize(selection: RockboxSyncSelection): String {
    // The entire-library flag wins even when ID sets are also filled.
    if (selection.entireLibrary) {
        return "Entire library"
    }
    val parts = mutableListOf<String>()
    if (selection.artistIDs.isNotEmpty()) {
        parts += pluralize(selection.artistIDs.size, "artist", "artists")
    }
    if (selection.albumIDs.isNotEmpty()) {
        parts += pluralize(selection.albumIDs.size, "album", "albums")
    }
    if (selection.playlistIDs.isNotEmpty()) {
        parts += pluralize(selection.playlistIDs.size, "playlist", "playlists")
    }
    // One artist and two playlists give "1 artist, 2 playlists"; all sets empty give "Nothing
    // selected".
    return if (parts.isEmpty()) "Nothing selected" else parts.joinToString(", ")
}

/** Pluralizes a noun for the count ("1 artist", "2 artists"). */
private fun pluralize(count: Int, singular: String, plural: String): String =
    "$count ${if (count == 1) singular else plural}"
