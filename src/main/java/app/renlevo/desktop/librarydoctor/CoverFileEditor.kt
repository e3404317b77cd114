package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.ArtworkState
import app.renlevo.android.model.librarydoctor.CoverFiles
import app.renlevo.android.model.librarydoctor.FileSnapshot
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Writes and undoes cover files, recording every write and every undo in the journal.
 */
object CoverFileEditor {

    /**
     * Write the preview's bytes as the album's cover file and journal the write. A refusal
     * from [CoverFiles] is rethrown as the matching [CoverWriteRefusal].
     */
    fun writeCoverFile(
        path: Path,
        bytes: ByteArray,
        folderNames: List<String>,
        correctionId: String,
        journal: TagWriteJournal,
    ) {
        try {
            // The snapshot handed to the callback is what the journal stores, so a later undo can
            // tell whether the file changed.
            CoverFiles.createCover(path, bytes, folderNames) { snapshot ->
                journalWrite(journal, correctionId, path, snapshot)
            }
        } catch (error: CoverFiles.CoverException) {
            // Only CoverFiles.CoverException is mapped; any other exception type passes through
            // unchanged.
            throw CoverWriteRefusal.refusalFor(error.reason)
        }
    }

    /**
     * Undo a written cover file, provided it still matches the journaled snapshot. An entry
     * without a cover file counts as a conflict; any exception becomes a failed outcome.
     */
    fun undoCoverWrite(
        entry: TagWriteJournalEntry,
        correctionId: String,
        journal: TagWriteJournal,
    ): RestoreOutcome {
        // An entry with no cover file change has nothing to undo here and is reported as a
        // conflict.
        val change = entry.coverFile ?: return RestoreOutcome.Conflict
        // Rebuilds the snapshot from the journaled created flag, byte count and Base64 SHA-256.
        val snapshot = FileSnapshot(change.created, change.byteCount, change.sha256)
        return try {
            when (
                CoverFiles.refreshCover(Paths.get(entry.filePath), snapshot) {
                    // journalUndo does not catch its own errors, so a failed append lands in the
                    // catch below as Failed.
                    journalUndo(journal, entry, change, correctionId)
                }
            ) {
                ArtworkState.REMOVE -> RestoreOutcome.Restored
                // The file no longer matches the journaled snapshot, so it is reported as a
                // conflict, not restored.
                ArtworkState.CHANGED_SINCE -> RestoreOutcome.Conflict
                ArtworkState.MISSING -> RestoreOutcome.Missing
            }
        } catch (error: Exception) {
            // Falls back to the class name so Failed always carries a message.
            RestoreOutcome.Failed(error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Journals a freshly written cover file; a failed append is reported as
     * [TagWriteException.JournalWriteFailed].
     */
    private fun journalWrite(
        journal: TagWriteJournal,
        correctionId: String,
        path: Path,
        snapshot: FileSnapshot,
    ) {
        try {
            // A cover write changes no tags: both maps are empty and the figure after them is 0.
            // The cover figures go in coverFile with created = true.
            journal.append(
                TagWriteJournalEntry(
                    TagWriteJournal.timestamp(),
                    correctionId,
                    path.toString(),
                    emptyMap(),
                    emptyMap(),
                    0L,
                    null,
                    coverFile = LyricsFileJournalChange(
                        created = true,
                        byteCount = snapshot.byteCount,
                        sha256 = snapshot.sha256,
                    ),
                )
            )
        } catch (error: Exception) {
            // Same fallback as in undo: an exception without a message is reported by its class
            // name.
            throw TagWriteException.JournalWriteFailed(error.message ?: error::class.java.simpleName)
        }
    }

    /**
     * Journals the removal of a cover file, repeating the byte figures of the original row.
     */
    private fun journalUndo(
        journal: TagWriteJournal,
        entry: TagWriteJournalEntry,
        change: LyricsFileJournalChange,
        correctionId: String,
    ) {
        // Keeps the original row's correction ID and path and sets undoOf to the undoing
        // correction. created = false marks the removal.
        journal.append(
            TagWriteJournalEntry(
                TagWriteJournal.timestamp(),
                entry.correctionID,
                entry.filePath,
                emptyMap(),
                emptyMap(),
                change.byteCount.toLong(),
                null,
                restoreOf = correctionId,
                coverFile = LyricsFileJournalChange(
                    created = false,
                    byteCount = change.byteCount,
                    sha256 = change.sha256,
                ),
            )
        )
    }
}
