package app.renlevo.android.model.historyimport

/**
 * Equality covers every field, including ledgerKey and playedAtMs.
 */
data class ImportedPlay(
    val source: ImportSource,
    val track: ImportedTrackRef,
    val playedAtMs: Long,
    /** Identity used to recognize this play. */
    val ledgerKey: String,
)
