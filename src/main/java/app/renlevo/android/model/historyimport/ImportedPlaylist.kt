/*
 * Holds a playlist name and its ordered list of track references.
 */
package app.renlevo.android.model.historyimport

data class ImportedPlaylist(
    val name: String,
    val tracks: List<ImportedTrackRef>,
)
