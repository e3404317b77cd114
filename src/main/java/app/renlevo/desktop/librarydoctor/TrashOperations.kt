package app.renlevo.desktop.librarydoctor

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import kotlin.math.abs

/**
 * Moving files to the Trash and back.
 *
 * Before a file moves, it must still be the one the check inspected (byte size and
 * modification time), and each copy kept must exist and be a different file. Every move is
 * journaled before it happens, so a removal stays findable under its correction.
 */
object TrashOperations {
    /** What the checks saw about the file: byte count and modification time. */
    data class Expected(
        /** The inspected byte count, when known. */
        val byteCount: Long?,
        /** The file's modification time at check time, epoch milliseconds. */
        val modified: Long?,
    )

    fun moveToTrash(
        path: Path,
        expected: Expected,
        keepingWith: List<Path>,
        correctionId: String,
        journal: TagWriteJournal,
        trashProvider: TrashProvider,
    ): Path? {
        /**
         * Existence is checked without following links, so a link whose target is gone still
         * counts as present.
         */
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) throw TagWriteException.FileNotFound(path.toString())
        val linkOptions = if (Files.exists(path)) emptyArray<LinkOption>() else arrayOf(LinkOption.NOFOLLOW_LINKS)
        val byteCount = Files.readAttributes(path, BasicFileAttributes::class.java, *linkOptions).size()
        val modified = Files.getLastModifiedTime(path, *linkOptions).toMillis()

        // A byte size other than the check saw, or a mtime moved by more than a second,
        // means the file changed in between.
        if (expected.byteCount != null && byteCount != expected.byteCount) throw TrashMoveException.changedSinceCheck()
        /**
         * For example, an expected time of 10_000 matches 10_900 but not 11_001, so a time rounded
         * to the second still matches.
         */
        if (expected.modified != null && abs(modified - expected.modified) > 1_000L) throw TrashMoveException.changedSinceCheck()

        // The keep file must exist and be a different file: removing one of two copies can never
        // turn into removing both.
        for (keep in keepingWith) {
            // A keep path that is missing stops the whole move, and the message names only its
            // file name.
            if (!Files.exists(keep)) throw TrashMoveException.copyMissing(keep.fileName.toString())
            // This catches the same file reached through another path or link.
            if (Files.isSameFile(keep, path)) throw TrashMoveException.copyAlsoRemove()
        }

        // Journaled before the move with the byte size, then again with the Trash location.
        journal.append(
            buildEntry(
                path, correctionId, byteCount, modified,
                TrashedFileJournalChange(byteCount = byteCount),
            ),
        )
        /**
         * Null when the provider reports no Trash location; restoring then has to be done by hand.
         */
        val trashLocation: Path? = try {
            trashProvider.moveToTrash(path)
        } catch (e: TrashMoveException) {
            // Already worded for the user.
            throw e
        } catch (e: Exception) {
            // Any other failure is reworded, and a missing message leaves only the fixed text.
            throw TrashMoveException.trashFailed(e.message ?: "")
        }
        /**
         * The second entry, with removalMade set, marks the move as done; the first alone shows a
         * move that was started.
         */
        journal.append(
            buildEntry(
                path, correctionId, byteCount, modified,
                TrashedFileJournalChange(byteCount = byteCount, trashPath = trashLocation?.toString(), moved = true),
            ),
        )
        return trashLocation
    }

    private fun buildEntry(path: Path, correctionId: String, byteCount: Long, modified: Long?, change: TrashedFileJournalChange): TagWriteJournalEntry =
        TagWriteJournalEntry(
            TagWriteJournal.timestamp(),
            correctionId,
            path.toString(),
            emptyMap(),
            emptyMap(),
            byteCount,
            modified,
            trashedFile = change,
        )

    fun restoreFromTrash(
        entry: TagWriteJournalEntry,
        correctionId: String,
        journal: TagWriteJournal,
        trashProvider: TrashProvider,
    ): RestoreOutcome {
        val removal = entry.trashedFile
        // An entry that is not a removal, or was already moved back, cannot be restored again.
        if (removal == null || removal.movedBack == true) return RestoreOutcome.Conflict
        val trashPath = removal.trashPath ?: return RestoreOutcome.Failed(
            localizeMessage(
                "Move this file back from the Trash yourself: the system does not say where it keeps it.",
            ),
        )
        val source = Paths.get(entry.filePath)
        val target = Paths.get(trashPath)
        // The home path must be free and the Trash item must still be the one that was moved there.
        if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) return RestoreOutcome.Conflict
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return RestoreOutcome.Missing
        // A Trash item of another size is treated as a different file.
        if (removal.byteCount != null && Files.size(target) != removal.byteCount) return RestoreOutcome.Conflict

        return try {
            // The move back is journaled before it happens.
            journal.append(
                buildEntry(
                    source, entry.correctionID, removal.byteCount ?: 0L, modified = null,
                    TrashedFileJournalChange(byteCount = removal.byteCount, trashPath = trashPath, movedBack = true),
                ).copy(restoreOf = correctionId),
            )
            (source.parent)?.let { Files.createDirectories(it) }
            // An atomic move fails, rather than copying and deleting, when the Trash is on another
            // file store.
            Files.move(target, source, StandardCopyOption.ATOMIC_MOVE)
            trashProvider.checkPath(target)
            RestoreOutcome.Restored
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message.
            RestoreOutcome.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
