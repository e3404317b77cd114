/*
 * Pairs an artist name with an album name as plain strings.
 */
package app.renlevo.android.model.historyimport

data class ImportedAlbumRef(
    val artist: String,
    val album: String,
)
