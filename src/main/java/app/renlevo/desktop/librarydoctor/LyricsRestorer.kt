package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.FileChecker
import app.renlevo.android.model.librarydoctor.LyricsFileRecord as LyricsFileVerification
import app.renlevo.android.model.librarydoctor.WriteErrors
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Base64

/**
 * Writes, replaces, and undoes **external `.lrc` lyrics files** for a Library Doctor fix.
 *
 * A lyrics fix adds a file rather than editing a tag, so it is undone through the journal
 * entry recorded when the file is written — the row's [TagWriteJournalEntry.lyricsFile] —
 * which carries the file's identity (byte count + SHA-256) and, for a replace, the bytes
 * it replaced.
 *
 * Every write and replace appends its journal entry before the file is written.
 */
object LyricsRestorer {
    /** The `.lrc` sidecar path for [audioFilePath]: the audio file's path with its
     *  extension swapped to `.lrc` (or `.lrc` appended when it has none). */
    fun lrcPathFor(audioFilePath: String): String {
        // Only the last dot counts, so "Disc 1/song.v2.flac" gives "Disc 1/song.v2.lrc". A name
        // with no dot gets ".lrc" appended.
        val dot = audioFilePath.lastIndexOf('.')
        return if (dot < 0)
            audioFilePath + ".lrc"
        else
            audioFilePath.substring(0, dot) + ".lrc"
    }

    /** Whether any of [siblingNames] is, case-insensitively, the `.lrc` name that
     *  [lrcPathFor] gives for [audioFileName]. */
    fun hasLyricsName(
        audioFileName: String,
        siblingNames: List<String>,
    ): Boolean {
        // Both sides are lowercased, so "Song.LRC" matches "song.flac" even on a case-sensitive
        // file system.
        val lyricsName = lrcPathFor(audioFileName).lowercase()
        return siblingNames.any { it.lowercase() == lyricsName }
    }

    /**
     * The bytes that persist for [rawLyrics]: CRLF/CR → LF, trailing whitespace trimmed,
     * written UTF-8 with a single trailing newline.
     */
    fun normalizedLyricsBytes(rawLyrics: String): ByteArray {
        // CRLF must be replaced before a lone CR. In the other order "\r\n" would become two
        // newlines. Example: "a\r\nb  \r" becomes "a\nb\n".
        val cleaned =
            rawLyrics
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .trimEnd()
        // trimEnd also drops trailing newlines, so exactly one is added back. Empty or
        // all-whitespace input persists as the single byte "\n".
        return (cleaned + "\n").toByteArray(charset = Charsets.UTF_8)
    }

    /** Hex SHA-256 of [data] — the recorded identity of a lyrics file's bytes. */
    fun sha256Hex(data: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(data)
            .joinToString("") { "%02x".format(it) }

    /**
     * Creates a fresh lyrics file at [targetPath] for the audio file [selectedFilePath].
     *
     * [targetPath] must be the audio file's `.lrc` sibling, otherwise
     * [LyricsWriteFailure.NotLyricsFile] is thrown. A file already present at
     * [targetPath], or any sibling whose name matches the audio file's `.lrc` name in any
     * case, is refused with [LyricsWriteFailure.AlreadyExists]. The journal entry is
     * appended before the file is created; the file is created with CREATE_NEW and forced
     * to disk.
     */
    fun createLyricsFile(
        targetPath: Path,
        rawLyrics: String,
        selectedFilePath: Path,
        correctionID: String,
        journal: TagWriteJournal,
    ) {
        // Both paths are made absolute and normalized so "./x/../song.lrc" compares equal to its
        // plain form.
        val targetParent = targetPath.toAbsolutePath().normalize().parent
        val selectedAbsolute = selectedFilePath.toAbsolutePath().normalize()
        // The first clause refuses an audio file already named ".lrc", whose sidecar name would be
        // itself.
        val sameDirectory =
            targetPath.toAbsolutePath().normalize() != selectedAbsolute &&
                targetParent == selectedAbsolute.parent &&
                targetPath.fileName.toString() == lrcPathFor(selectedFilePath.fileName.toString())
        if (!sameDirectory) {
            throw LyricsWriteFailure.NotLyricsFileFailure
        }
        val siblingNames =
            runCatching {
                // If the directory can't be listed, the sibling check sees no names and only the
                // exact-path check below applies.
                Files.list(targetParent).use { stream -> stream.map { it.fileName.toString() }.toList() }
            }.getOrElse { emptyList() }
        // The case-insensitive sibling match catches "Song.LRC" beside "song.flac", which
        // Files.exists would miss on a case-sensitive file system.
        if (Files.exists(targetPath) || hasLyricsName(selectedFilePath.fileName.toString(), siblingNames)) {
            throw LyricsWriteFailure.AlreadyExistsFailure
        }
        val bytes = normalizedLyricsBytes(rawLyrics)

        try {
            // The entry is appended first so that no lyrics file is created without a journal
            // entry. If the append throws, nothing is written.
            journal.append(
                TagWriteJournalEntry(
                    date = TagWriteJournal.timestamp(),
                    correctionID = correctionID,
                    filePath = targetPath.toString(),
                    oldValues = emptyMap(),
                    newValues = emptyMap(),
                    fileSize = 0L,
                    fileModified = null,
                    lyricsFile =
                        LyricsFileJournalChange(
                            created = true,
                            byteCount = bytes.size,
                            sha256 = sha256Hex(bytes),
                        ),
                )
            )
        } catch (error: Exception) {
            // A null message falls back to the exception's class name, so the failure always
            // carries some text.
            throw TagWriteException.JournalWriteFailed(error.message ?: error.javaClass.simpleName)
        }

        try {
            // CREATE_NEW makes the create fail if a file appeared after the checks above. That
            // case is reported as AlreadyExists below.
            FileChannel
                .open(
                    targetPath,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                ).use { channel ->
                    val buffer = ByteBuffer.wrap(bytes)
                    // A single write may not consume the whole buffer, so it loops until every
                    // byte is written.
                    while (buffer.hasRemaining()) channel.write(buffer)
                    // true also forces file metadata, not just the content, to disk before the
                    // channel closes.
                    channel.force(true)
                }
        } catch (error: FileAlreadyExistsException) {
            throw LyricsWriteFailure.AlreadyExistsFailure
        }
    }

    /**
     * Replaces the lyrics file at [targetPath] with [rawLyrics] through [FileChecker],
     * journaling the replaced bytes [expected] before the write. A
     * [FileChecker.CheckException] is reported as the matching [LyricsWriteFailure].
     */
    fun replaceLyricsFile(
        targetPath: Path,
        rawLyrics: String,
        selectedFilePath: Path,
        expected: ByteArray,
        correctionID: String,
        journal: TagWriteJournal,
    ) {
        try {
            FileChecker.replaceLyricsFile(
                targetPath,
                rawLyrics,
                selectedFilePath,
                expected,
            ) { verification: LyricsFileVerification ->
                try {
                    // The journal append runs inside the callback using the verification values. A
                    // throw here surfaces as JournalWriteFailed.
                    journal.append(
                        TagWriteJournalEntry(
                            date = TagWriteJournal.timestamp(),
                            correctionID = correctionID,
                            filePath = targetPath.toString(),
                            oldValues = emptyMap(),
                            newValues = emptyMap(),
                            fileSize = expected.size.toLong(),
                            fileModified = null,
                            lyricsFile =
                                LyricsFileJournalChange(
                                    created = true,
                                    byteCount = verification.byteCount,
                                    sha256 = verification.sha256,
                                    previousContents = Base64.getEncoder().encodeToString(expected),
                                ),
                        )
                    )
                } catch (error: Exception) {
                    throw TagWriteException.JournalWriteFailed(error.message ?: error.javaClass.simpleName)
                }
            }
        } catch (error: FileChecker.ReplaceException) {
            // The when has no else branch, so a new Kind fails to compile until it is mapped here.
            throw when (error.reason) {
                FileChecker.ReplaceException.Reason.NOT_A_LYRICS_FILE -> LyricsWriteFailure.NotLyricsFileFailure
                FileChecker.ReplaceException.Reason.CHANGED_SINCE_READ -> LyricsWriteFailure.ChangedAfterFindFailure
            }
        }
    }

    /**
     * Reverses the lyrics-file change [entry] recorded, appending an undo row to [journal].
     *
     * Returns [RestoreOutcome.Conflict] when the row has no recorded lyrics-file change,
     * the file is not a `.lrc`, the change is not marked as created, or the file changed
     * since the fix recorded it. Returns [RestoreOutcome.Missing] when the file is already
     * gone; [RestoreOutcome.Restored] when it was removed or put back; and
     * [RestoreOutcome.Failed] when the undo throws.
     */
    fun undoLyricsChange(
        entry: TagWriteJournalEntry,
        rawLyricsApplied: String,
        journal: TagWriteJournal,
    ): RestoreOutcome {
        val change = entry.lyricsFile ?: return RestoreOutcome.Conflict
        val file = Paths.get(entry.filePath)
        // The suffix check is case-sensitive, so "SONG.LRC" is treated as a Conflict.
        if (!file.fileName.toString().endsWith(".lrc")) return RestoreOutcome.Conflict

        return try {
            if (!change.created) return RestoreOutcome.Conflict
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // Failed.
            val previousBytes = change.previousContents?.let { Base64.getDecoder().decode(it) }

            val verification =
                LyricsFileVerification(
                    created = change.created,
                    byteCount = change.byteCount,
                    sha256 = change.sha256,
                    previousContents = previousBytes,
                )

            when (
                FileChecker.applyVerdict(file, verification) {
                    // The undo row has created = false and carries rawLyricsApplied. It reuses the
                    // original row's byte count and hash.
                    journal.append(
                        TagWriteJournalEntry(
                            date = TagWriteJournal.timestamp(),
                            correctionID = entry.correctionID,
                            filePath = entry.filePath,
                            oldValues = emptyMap(),
                            newValues = emptyMap(),
                            fileSize = change.byteCount.toLong(),
                            fileModified = null,
                            restoreOf = rawLyricsApplied,
                            lyricsFile =
                                LyricsFileJournalChange(
                                    created = false,
                                    byteCount = change.byteCount,
                                    sha256 = change.sha256,
                                    putBack = if (previousBytes != null) true else null,
                                ),
                        )
                    )
                }
            ) {
                // Both removing a created file and putting back replaced bytes count as Restored.
                WriteErrors.REMOVED, WriteErrors.PUT_BACK -> RestoreOutcome.Restored
                WriteErrors.CHANGED_SINCE -> RestoreOutcome.Conflict
                WriteErrors.MISSING -> RestoreOutcome.Missing
            }
        } catch (error: Exception) {
            RestoreOutcome.Failed(error.message ?: error.javaClass.simpleName)
        }
    }
}
