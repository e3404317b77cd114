/*
 * Holds one journal entry's undo outcome, keyed by its file and correction.
 */
package app.renlevo.desktop.librarydoctor

data class TagWriteRestoreResult(
    val filePath: String,
    val correctionID: String,
    val outcome: RestoreOutcome,
)
