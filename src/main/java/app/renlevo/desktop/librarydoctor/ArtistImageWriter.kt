/*
 * Creates an `artist.jpg` through [ArtworkReplacer] and journals it with its byte count, SHA-256
 * and any replaced images, which are stored as Base64. The write passes `writeImageEntry` as the
 * replacer's callback. The undo rebuilds an `ArtworkRecord` from that journal entry and passes
 * `recordImageChange` as the callback to `removeIfUnchanged`. Replacer failures surface as
 * `ReplaceError`, and journal failures during the write surface as `JournalWriteFailed`.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.ArtworkReplacer
import app.renlevo.android.model.librarydoctor.ArtworkState
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64

/**
 * Creates `artist.jpg` in a folder through [ArtworkReplacer] and journals the
 * change. Undo removes the created `artist.jpg` again.
 */
object ArtistImageWriter {

    fun writeArtistImage(
        folder: Path,
        image: ByteArray,
        placeholderHashes: Map<String, String>,
        correctionID: String,
        journal: TagWriteJournal,
        imageProbe: (ByteArray) -> IntArray?,
    ) {
        val destination = folder.resolve("artist.jpg")
        try {
            ArtworkReplacer.replaceArtwork(
                folder, image, placeholderHashes, imageProbe
            ) { record ->
                writeImageEntry(journal, correctionID, destination, record)
            }
        } catch (e: ArtworkReplacer.ArtworkException) {
            // Turns the replacer's exception into a `ReplaceError`, so callers of the write see a
            // single error type.
            throw ReplaceError.fromOutcome(e)
        }
    }

    /**
     * Undoes a created `artist.jpg`: [ArtworkReplacer] gets the logged size,
     * hash and replaced images and removes the file unless it changed since.
     * The undo is journaled through the callback.
     */
    fun restoreArtistImage(
        entry: TagWriteJournalEntry,
        rootPath: String,
        journal: TagWriteJournal,
    ): RestoreOutcome {
        // The entry can be undone only if it has an artist image change marked as created and its
        // path names `artist.jpg`. Any other shape returns Conflict before the disk is touched.
        val change = entry.artistImageFile ?: return RestoreOutcome.Conflict
        if (!change.created) return RestoreOutcome.Conflict
        val destination = Paths.get(entry.filePath)
        if (destination.fileName?.toString() != "artist.jpg") return RestoreOutcome.Conflict
        // The path is normalized before its parent is taken, so relative paths also resolve to a
        // folder. A path with no parent is a Conflict.
        val folder = destination.toAbsolutePath().normalize().parent
            ?: return RestoreOutcome.Conflict
        return try {
            // Decodes the Base64 journal data back into bytes so the replacer can put the earlier
            // images back.
            val replaced = change.replaced.map {
                ArtworkReplacer.ReplacedFile(
                    name = it.name,
                    data = Base64.getDecoder().decode(it.data),
                )
            }
            val record = ArtworkReplacer.ArtworkRecord(
                change.byteCount,
                change.sha256,
                replaced,
            )
            val state = ArtworkReplacer.removeIfUnchanged(folder, record) {
                recordImageChange(journal, entry, change, rootPath)
            }
            // Maps the replacer state to an outcome: REMOVE gives Restored, CHANGED_SINCE gives
            // Conflict, and MISSING gives Missing.
            when (state) {
                ArtworkState.REMOVE -> RestoreOutcome.Restored
                ArtworkState.CHANGED_SINCE -> RestoreOutcome.Conflict
                ArtworkState.MISSING -> RestoreOutcome.Missing
            }
        } catch (e: Exception) {
            // Any exception, including invalid Base64, becomes Failed, with its message or else
            // the exception's class name.
            RestoreOutcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun writeImageEntry(
        journal: TagWriteJournal,
        correctionID: String,
        destination: Path,
        record: ArtworkReplacer.ArtworkRecord,
    ) {
        try {
            val replaced = record.replaced.map {
                ReplacedArtistImage(
                    it.name,
                    Base64.getEncoder().encodeToString(it.data),
                )
            }
            // The entry has empty tag maps and size 0. Only the artist image change with `created
            // = true` marks it as an artist image write, which is what `restoreArtistImage` checks
            // for.
            journal.append(
                TagWriteJournalEntry(
                    TagWriteJournal.timestamp(),
                    correctionID,
                    destination.toString(),
                    emptyMap(),
                    emptyMap(),
                    0L,
                    null,
                    artistImageFile = ArtistImageJournalChange(
                        true,
                        record.byteCount,
                        record.sha256,
                        replaced,
                    ),
                )
            )
        } catch (e: Exception) {
            // Any failure while encoding or appending is rethrown as `JournalWriteFailed`.
            throw TagWriteException.JournalWriteFailed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun recordImageChange(
        journal: TagWriteJournal,
        entry: TagWriteJournalEntry,
        change: ArtistImageJournalChange,
        rootPath: String,
    ) {
        // The undo entry has `created = false` and `restoreOf` set to the root path. Restoring
        // this entry later therefore stops at the created check with Conflict.
        journal.append(
            TagWriteJournalEntry(
                TagWriteJournal.timestamp(),
                entry.correctionID,
                entry.filePath,
                emptyMap(),
                emptyMap(),
                change.byteCount.toLong(),
                null,
                restoreOf = rootPath,
                artistImageFile = ArtistImageJournalChange(
                    false,
                    change.byteCount,
                    change.sha256,
                ),
            )
        )
    }
}
