package app.renlevo.desktop.librarydoctor

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale

/**
 * Undoes journaled writes whose files lie under a selected root, newest first.
 * Trash, artist image, cover file and lyrics entries go to their own
 * restorers; tag and front cover entries are restored here and fail closed
 * when the file changed after the journaled write.
 */
object TagWriteRestorer {

    fun restore(
        entries: List<TagWriteJournalEntry>,
        rootPath: String,
        root: Path?,
        journal: TagWriteJournal,
        trash: TrashProvider = DefaultTrashProvider,
    ): List<TagWriteRestoreResult> {
        // Entries without a trashed file also pass, because a null isMove is not false.
        val eligible = entries
            .filter { it.trashedFile?.isMove != false } // trash entries that were not moves are skipped
        // Undo newest first, assuming the journal lists entries oldest first, so each restore sees
        // the state its own write left behind.
        return eligible.asReversed().map { entry ->
            TagWriteRestoreResult(
                entry.filePath,
                entry.correctionID,
                restoreEntry(entry, rootPath, root, journal, trash),
            )
        }
    }

    /**
     * A null root contains nothing. The separator is added so that root /music does not match
     * /music2/a.mp3.
     */
    fun isWithin(filePath: String, root: Path?): Boolean =
        if (root == null) false
        else Paths.get(filePath).toAbsolutePath().normalize().toString()
            .startsWith(root.toAbsolutePath().normalize().toString()
                .let { if (it.endsWith("/") || it.endsWith("\\")) it else it + File.separator })

    private fun restoreEntry(
        entry: TagWriteJournalEntry,
        rootPath: String,
        root: Path?,
        journal: TagWriteJournal,
        trash: TrashProvider,
    ): RestoreOutcome {
        // This check runs before the dispatch below, so entries of every kind outside the root are
        // skipped.
        if (!isWithin(entry.filePath, root)) return RestoreOutcome.Skipped
        // Trash, artist image, cover file and lyrics entries have their own restorers.
        if (entry.trashedFile != null) {
            return TrashOperations.restoreFromTrash(entry, rootPath, journal, trash)
        }
        if (entry.artistImageFile != null) {
            return ArtistImageWriter.restoreArtistImage(entry, rootPath, journal)
        }
        if (entry.coverFile != null) {
            return CoverFileEditor.undoCoverWrite(entry, rootPath, journal)
        }
        if (entry.lyricsFile != null) {
            return LyricsRestorer.undoLyricsChange(entry, rootPath, journal)
        }
        val file = Paths.get(entry.filePath)
        // An absent file is reported as Missing before any tag read is attempted.
        if (!Files.exists(file)) return RestoreOutcome.Missing
        return try {
            val art = entry.frontCoverChange
            if (art != null) {
                restoreArtwork(art, entry, file, rootPath, journal)
                    ?: restoreTagEntry(entry, file, rootPath, journal)
            } else {
                restoreTagEntry(entry, file, rootPath, journal)
            }
        } catch (e: TagWriteException.FileNotFound) {
            RestoreOutcome.Missing
        } catch (e: Exception) {
            RestoreOutcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun restoreTagEntry(
        entry: TagWriteJournalEntry,
        file: Path,
        rootPath: String,
        journal: TagWriteJournal,
    ): RestoreOutcome {
        val current = AudioTagWriter.readTags(file)
        // Fail closed if any current value no longer matches what this entry wrote.
        for ((field, written) in entry.newValues) {
            val now = TextParser.trimToNull(current[field])
            val expected = TextParser.trimToNull(written)
            if (now != expected) return RestoreOutcome.Conflict
        }
        val headedForRemoval = entry.clearedFields.orEmpty()
        // Fields this entry cleared must still be empty. A value added since then means someone
        // else edited the file.
        if (headedForRemoval.any { current[it] != null }) return RestoreOutcome.Conflict

        val old = linkedMapOf<TagField, String>()
        val clearing = linkedSetOf<TagField>()
        // Linked collections keep the order of written fields first, then cleared fields.
        // Read-only fields are never written back.
        for (field in (entry.newValues.keys + headedForRemoval)) {
            if (field in TagField.readOnly) continue
            val previous = entry.oldValues[field]
            // A blank old value is cleared rather than written back as whitespace.
            if (previous != null && TextParser.trimToNull(previous) != null) {
                old[field] = previous
            } else {
                clearing.add(field)
            }
        }

        // The undo write carries the entry's correction ID, journal and root.
        AudioTagWriter.updateTagsWithNote(file, old, clearing, entry.correctionID, journal, rootPath)
        return RestoreOutcome.Restored
    }

    private fun restoreArtwork(
        change: FrontCoverJournalChange,
        entry: TagWriteJournalEntry,
        file: Path,
        rootPath: String,
        journal: TagWriteJournal,
    ): RestoreOutcome? {
        val now = AudioTagWriter.readCoverArt(file)
        // A new byte count of zero marks a write that removed the cover.
        if (change.newByteCount == 0) {
            // The write removed the cover; undo only if none has been added since.
            if (now != null) return RestoreOutcome.Conflict
        } else {
            // The write set a cover; undo only if the current one still matches
            // it in size and normalized MIME type.
            if (now == null ||
                now.imageData.size != change.newByteCount ||
                normalizeMime(now.mimeType) != normalizeMime(change.newMimeType)
            ) return RestoreOutcome.Conflict
        }
        // Put the backed-up cover back, or remove the cover if there was none before.
        change.oldCoverBackupPath?.let { oldPath ->
            val mime = normalizeMime(change.oldMimeType)
            // Only JPEG or PNG backups are written back. The exception ends up as Failed in
            // restoreEntry.
            if (mime != "image/jpeg" && mime != "image/png") {
                throw TagWriteException.CoverFormatRefused
            }
            // A missing backup file throws here and also ends as Failed.
            val previousBytes = Files.readAllBytes(Paths.get(oldPath))
            AudioTagWriter.setCoverArt(file, previousBytes, mime, entry.correctionID, journal, rootPath)
            return RestoreOutcome.Restored
        }
        // No backup path means the file had no cover before the write.
        AudioTagWriter.removeCoverArt(file, entry.correctionID, journal, rootPath)
        return RestoreOutcome.Restored
    }

    /** Lower-cases a MIME type, maps empty to null and `image/jpg` to `image/jpeg`. */
    private fun normalizeMime(mimeType: String?): String? =
        mimeType?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
            ?.let { if (it == "image/jpg") "image/jpeg" else it }
}
