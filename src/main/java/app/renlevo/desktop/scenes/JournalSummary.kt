package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.TextSanitizer
import app.renlevo.desktop.librarydoctor.MacWordingFilter
import app.renlevo.desktop.librarydoctor.RestoreOutcome
import app.renlevo.desktop.librarydoctor.TagField
import app.renlevo.desktop.librarydoctor.TagWriteJournalEntry
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult

import java.nio.file.Paths

/**
 * Pure display helpers for the History tab: journal summaries, outcome copy and
 * relative paths.
 */
internal object JournalSummary {

    /**
     * Restorable only when this journal is not itself a Restore, its file name is not in the
     * restored set, and it is not a spent Trash journal.
     */
    fun canRestore(file: TagWriteJournalFile, restored: Set<String>): Boolean =
        file.restoreOf == null &&
            file.path.fileName.toString() !in restored &&
            // A Trash journal whose entries were all put back already is spent.
            !(allEntriesTrashed(file) && file.entries.all { it.trashedFile?.trashPath == null })

    /** True when the journal has entries and every one of them is a Trash move. */
    fun allEntriesTrashed(file: TagWriteJournalFile): Boolean =
        file.entries.isNotEmpty() && file.entries.all { it.trashedFile != null }

    fun summarizeFiles(file: TagWriteJournalFile, restored: Set<String>): String {
        var text = "Files: ${file.filePaths.size}"
        if (file.restoreOf != null) {
            // A Restore journal is labelled as such even if its name is also in the restored set.
            text += " · a Restore"
        } else if (file.path.fileName.toString() in restored) {
            text += " · restored"
        }
        return text
    }

    /** A human summary of the folders a write touched. */
    fun folderSummary(file: TagWriteJournalFile): String? {
        // Files without a parent folder, or whose name sanitizes to empty, are dropped; distinct
        // keeps first-seen order.
        val folders = file.filePaths
            .map { Paths.get(it).parent?.fileName?.toString() ?: "" }
            .map { TextSanitizer.sanitize(it) }
            .filter { it.isNotEmpty() }
            .distinct()
        if (folders.isEmpty()) return null
        val head = folders.take(2).joinToString(", ")
        // Five folders give "A, B and 3 more".
        return if (folders.size > 2) "$head and ${folders.size - 2} more" else head
    }

    /** The path relative to the library root when it lies under it, else its file name. */
    fun relativePath(path: String, libraryRoot: String?): String =
        if (libraryRoot != null && isUnderRoot(path, libraryRoot)) {
            // Leading separators are stripped so a root of "/music" gives "a/b.mp3", not
            // "/a/b.mp3".
            path.removePrefix(libraryRoot).trimStart('/', '\\')
        } else {
            // A path with no file name, such as a root, falls back to the raw string.
            Paths.get(path).fileName?.toString() ?: path
        }

    private fun isUnderRoot(path: String, root: String): Boolean {
        if (!path.startsWith(root)) return false
        val rest = path.substring(root.length)
        return root.isEmpty() || rest.isEmpty() || root.endsWith('/') || root.endsWith('\\') ||
            rest[0] == '/' || rest[0] == '\\'
    }

    /** True when the journal has entries and every one of them is a lyrics-file change. */
    fun allHaveLyrics(file: TagWriteJournalFile): Boolean =
        file.entries.isNotEmpty() && file.entries.all { it.lyricsFile != null }

    /** True when the journal has entries and every one of them is an artist-image change. */
    fun allHaveArtistImage(file: TagWriteJournalFile): Boolean =
        file.entries.isNotEmpty() && file.entries.all { it.artistImageFile != null }

    /** Human labels for what one journaled file's write actually changed. */
    fun describeChanges(entry: TagWriteJournalEntry): List<String> {
        // A Trash entry describes the file's fate rather than any tag change.
        entry.trashedFile?.let { trashed ->
            return listOf(
                MacWordingFilter.sanitize(
                    when {
                        // Moved back is checked first so a put-back entry never shows its old
                        // Trash path.
                        trashed.movedBack == true -> "Moved back from the Trash"
                        trashed.trashPath != null -> "Moved to the Trash: ${trashed.trashPath}"
                        else -> "Moved to the Trash"
                    },
                ),
            )
        }
        // Artist image file creates/removes are the write itself.
        entry.artistImageFile?.let { change ->
            return listOf(
                when {
                    !change.created -> "Artist image file: removed"
                    change.replaced.isEmpty() -> "Artist image file: created"
                    else -> "Artist image file: placeholder replaced"
                },
            )
        }
        // Folder lyrics file creates/removes are the write itself.
        entry.lyricsFile?.let { change ->
            return listOf(
                when {
                    // Order matters: created with no previous contents is a fresh file, created
                    // with previous contents is a replace, and only non-created entries can be put
                    // back.
                    change.created && change.previousContents == null -> "Lyrics file: created"
                    change.created -> "Lyrics file: replaced"
                    change.putBack == true -> "Lyrics file: put back"
                    else -> "Lyrics file: removed"
                },
            )
        }
        entry.coverFile?.let { change ->
            return listOf(if (change.created) "Cover image file: created" else "Cover image file: removed")
        }
        entry.frontCoverChange?.let { change ->
            return listOf(
                when {
                    // A zero new byte count means removal and is checked before the backup path,
                    // so a removal with a backup still reads "removed".
                    change.newByteCount == 0 -> "Cover: removed"
                    change.oldCoverBackupPath == null -> "Cover: added"
                    else -> "Cover: replaced"
                },
            )
        }
        val changes = mutableListOf<String>()
        // Labels follow TagField declaration order, not map order; a new value wins over a clear
        // of the same field, e.g. "Title: none → Intro" when no old value exists.
        for (field in TagField.entries) {
            val new = entry.newValues[field]
            val old = entry.oldValues[field] ?: "none"
            when {
                new != null -> changes.add("${field.displayLabel}: $old → $new")
                // Journals without `clearedFields` never claim a clear.
                entry.clearedFields?.contains(field) == true ->
                    changes.add("${field.displayLabel}: $old → none")
            }
        }
        // Empty when no field changed or was cleared.
        return changes
    }

    /** A one-line summary covering every restore outcome. */
    fun summarizeOutcomes(results: List<TagWriteRestoreResult>): String {
        // Failed is matched by type, so every Failed instance counts; the other outcomes go
        // through countOutcome, which compares by equality.
        val failed = results.count { it.outcome is RestoreOutcome.Failed }
        val parts = mutableListOf(
            "Restored: ${results.countOutcome(RestoreOutcome.Restored)}",
        )
        // Zero counts are omitted; Restored is always shown, e.g. "Restored: 3 · not found: 1".
        if (results.countOutcome(RestoreOutcome.Conflict) > 0) {
            parts.add("changed since, left alone: ${results.countOutcome(RestoreOutcome.Conflict)}")
        }
        if (results.countOutcome(RestoreOutcome.Skipped) > 0) {
            parts.add("outside the music folder: ${results.countOutcome(RestoreOutcome.Skipped)}")
        }
        if (results.countOutcome(RestoreOutcome.Missing) > 0) {
            parts.add("not found: ${results.countOutcome(RestoreOutcome.Missing)}")
        }
        if (failed > 0) parts.add("failed: $failed")
        return parts.joinToString(" · ")
    }

    private fun List<TagWriteRestoreResult>.countOutcome(outcome: RestoreOutcome) =
        count { it.outcome == outcome }
}
