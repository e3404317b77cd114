package app.renlevo.android.model.historyimport

/**
 * A track reference as it appeared in an export.
 */
data class ImportedTrackRef(
    val title: String,
    val artist: String,
    val album: String?,
)
