package app.renlevo.desktop.librarydoctor

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.util.UUID
import kotlin.math.abs

import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.TagTextField
import org.jaudiotagger.tag.mp4.Mp4Tag

/**
 * Writes audio tags and front covers in place, orchestrating:
 *  - [AudioFormatDetector] — content-based format detection + audio fingerprint,
 *  - [TagAccessor] — jaudiotagger field and cover read/write,
 *  - [TagWriteJournal]/[TagWriteJournalEntry] — revert records + cover blobs.
 *
 * Every edit is journaled before the file changes (a failed journal append
 * aborts the edit), written into a same-directory temp copy, verified (size
 * delta, FLAC MD5, audio fingerprint, read-back) and then moved over the
 * original with [Files.move] (ATOMIC_MOVE when possible).
 */
object AudioTagWriter {
    private class FileSnapshot(
        val size: Long,
        /** Last-modified time in epoch millis, null if it could not be read. */
        val modified: Long?,
        /** FLAC MD5, null for non-FLAC. */
        val flacMD5: ByteArray?,
        /** Audio fingerprint from [AudioFormatDetector.fingerprintFile]. */
        val audio: ByteArray,
        /** POSIX permissions, null where unsupported or unreadable. */
        val permissions: Set<PosixFilePermission>?,
    )

    /**
     * Optional hook, called with the same-directory temp file after the write
     * function and the flush have run but before any verification.
     */
    @Volatile
    internal var writeListener: ((Path) -> Unit)? = null

    // -----------------------------------------------------------------------
    // Format detection
    // -----------------------------------------------------------------------

    /**
     * Bestimmt das beschreibbare Container-Format der Datei aus dem Inhalt und
     * prüft es gegen die Erweiterung. Inhalt und Erweiterung stimmen nicht
     * überein → ExtensionMismatch.
     * @throws TagWriteException
     */
    fun detectFormat(path: Path): AudioFormat {
        if (!Files.isRegularFile(path)) throw TagWriteException.FileNotFound(path.toString())
        // A name without a dot yields an empty extension.
        val extension = path.fileName.toString().substringAfterLast('.', "")
        val candidates = AudioFormat.formatsForExtension(extension)
        // If the extension has no candidate format, a known unwritable kind is reported as
        // UnwritableKind and anything else as UnsupportedFileType.
        val byExtension = candidates.firstOrNull()
            ?: throw AudioFormat.codecNameForExtension(extension)
                ?.let { TagWriteException.UnwritableKind(it) }
                ?: TagWriteException.UnsupportedFileType(extension)
        val head = try {
            AudioFormatDetector.readProbeHead(path)
        } catch (cause: Exception) {
            throw TagWriteException.FileReadFailed(path.toString())
        }
        val detected = AudioFormatDetector.detectFormat(head)
            ?: throw TagWriteException.ExtensionMismatch(byExtension, "an unknown format")
        return when (detected) {
            is WriteTarget.NotWritable -> throw TagWriteException.UnwritableKind(detected.kind)
            is WriteTarget.Container -> {
                // The content must match one of the extension's candidates; byExtension only names
                // the expected format in the error.
                if (detected.container !in candidates) {
                    throw TagWriteException.ExtensionMismatch(byExtension, detected.container.displayName)
                }
                if (!detected.container.hasExtension) {
                    throw TagWriteException.UnwritableKind(detected.container.displayName)
                }
                detected.container
            }
        }
    }

    private fun checkWritableFormat(path: Path): AudioFormat {
        val format = detectFormat(path)
        // Writability is checked after format detection, so format errors take precedence.
        if (!Files.isWritable(path)) throw TagWriteException.TagSaveFailed(path.toString())
        return format
    }

    private fun openAudioFile(path: Path, format: AudioFormat): AudioFile = try {
        // readAs uses the content-verified format's extension rather than the file name, so the
        // temp copy, whose name ends in ".tmp", parses as the same format as the original.
        AudioFileIO.readAs(path.toFile(), format.extension!!)
    } catch (e: TagWriteException) {
        throw e
    } catch (cause: Exception) {
        throw TagWriteException.TagReadFailed(path.toString())
    }

    /** Liest die Tagfelder der Datei ([TagAccessor.readFields]). */
    fun readTags(path: Path): Map<TagField, String?> {
        val format = detectFormat(path)
        return TagAccessor.readFields(openAudioFile(path, format), format)
    }

    /**
     * Der iTunes-RELEASEDATE-Frame einer M4A-Datei, separat zu den übrigen
     * Feldern gelesen. Immer null für Nicht-M4A oder wenn leer.
     */
    fun readReleaseDate(path: Path): String? {
        val format = detectFormat(path)
        if (format != AudioFormat.M4A) return null
        val mp4 = openAudioFile(path, format).tag as? Mp4Tag ?: return null
        // The freeform iTunes atom is matched case-insensitively and the first match wins. A field
        // that is not a text field yields null.
        val field = mp4.fields.asSequence().firstOrNull {
            it.id.equals("----:com.apple.iTunes:RELEASEDATE", ignoreCase = true)
        } as? TagTextField
        val value = field?.content
        // Empty content is reported the same as a missing frame.
        return if (value.isNullOrEmpty()) null else value
    }

    // -----------------------------------------------------------------------
    // Editing entry points
    // -----------------------------------------------------------------------

    /**
     * Schreibt [fields] (non-null Werte) und leert [clearing]. Nur löschbare
     * Felder, die nicht zugleich geschrieben werden, dürfen geleert werden.
     * Die alten Werte werden vor der Änderung in [journal] festgehalten.
     * @throws TagWriteException
     */
    fun updateTags(
        path: Path,
        fields: Map<TagField, String?>,
        clearing: Set<TagField>,
        operation: String,
        journal: TagWriteJournal,
    ): TagWriteOutcome {
        rejectUnsupportedRequestFields(fields)
        // A field may be cleared only if it is clearable and is not given a non-null value in the
        // same edit.
        clearing.firstOrNull { it !in TagField.clearable || fields[it] != null }
            ?.let { throw TagWriteException.FieldRemovalRefused(it) }
        val format = checkWritableFormat(path)
        // M4A: das Erscheinungsdatum kann hier nicht geleert werden.
        if (format == AudioFormat.M4A && clearing.contains(TagField.RELEASE_DATE)) {
            throw TagWriteException.FieldRemovalRefused(TagField.RELEASE_DATE)
        }
        validateFieldSupport(format, fields)
        validateYearAndReleaseDate(format, path, fields)
        val current = readTags(path)
        val forward = fields.toMutableMap()
        // A number with a total part ("3/12") sets the total when the edit
        // leaves the total out and the file has a different total.
        for ((numberField, totalField) in listOf(
            TagField.TRACK_NUMBER to TagField.TRACK_TOTAL,
            TagField.DISC_NUMBER to TagField.DISC_TOTAL,
        )) {
            if (forward[totalField] != null) continue
            val newTotal = forward[numberField]?.let(TextParser::parseAfterSlash) ?: continue
            // Example: an edit of TRACK_NUMBER "3/12" against a file total of "10" also writes
            // TRACK_TOTAL "12". A file total of "12", or no total in the file, adds nothing.
            val existingTotal = current[totalField] ?: continue
            if (existingTotal.trim().toIntOrNull() != newTotal) {
                forward[totalField] = newTotal.toString()
            }
        }
        // Only fields actually present are removed, so clearing an absent field does nothing.
        val removing = clearing.filter { current[it] != null }.toSet()
        // This returns before the snapshot, journal entry or temp file are created.
        if (forward.isEmpty() && removing.isEmpty()) return TagWriteOutcome.empty()
        // For every written or removed field this holds the prior value, null where absent, so a
        // revert can restore it; afterTagDiff holds the new values.
        val effectiveDiff = buildMap<TagField, String?> {
            for (field in forward.keys) put(field, current[field])
            for (field in removing) put(field, current[field])
        }
        // The snapshot is taken after validation and before the journal entry. A FingerprintFailed
        // thrown here leaves no entry behind.
        val snapshot = readFileSnapshot(path, format)
        val entry = TagWriteJournalEntry(
            date = TagWriteJournal.timestamp(),
            correctionID = operation,
            filePath = path.toString(),
            oldValues = effectiveDiff,
            newValues = buildMap { forward.forEach { (k, v) -> if (v != null) put(k, v) } },
            fileSize = snapshot.size,
            fileModified = snapshot.modified,
            clearedFields = removing.sortedWith(compareBy { it.name }).takeIf { removing.isNotEmpty() },
        )
        // The journal entry is appended before any file is touched. If the append fails,
        // JournalWriteFailed is thrown and the audio file is left unchanged.
        recordJournal(journal, entry)
        val afterSize = replaceFileSafely(
            path, format, snapshot, 8_388_608L,
            write = { audioFile -> TagAccessor.writeFields(audioFile, format, forward, removing) },
            verify = { verified -> verifyTagsWritten(verified, format, forward, removing) },
        )
        return TagWriteOutcome(entry.newValues, snapshot.size, afterSize, removing)
    }

    /**
     * Wie [updateTags], mit einer [note] am Journal-Eintrag. Schreibgeschützte
     * Felder dürfen nicht geleert werden; Gesamtzahlen werden nicht aus der
     * Track-/Disc-Nummer ergänzt.
     * @throws TagWriteException
     */
    fun updateTagsWithNote(
        path: Path,
        fields: Map<TagField, String?>,
        clearing: Set<TagField>,
        operation: String,
        journal: TagWriteJournal,
        note: String,
    ): TagWriteOutcome {
        rejectUnsupportedRequestFields(fields)
        // This variant checks readOnlyFields instead of clearableFields.
        clearing.firstOrNull {
            it in TagField.readOnly
                || fields[it] != null
        }?.let { throw TagWriteException.FieldRemovalRefused(it) }
        val format = checkWritableFormat(path)
        validateFieldSupport(format, fields)
        validateYearAndReleaseDate(format, path, fields)
        val current = readTags(path)
        val removing = clearing.filter { current[it] != null }.toSet()
        // M4A: Jahr oder Erscheinungsdatum leeren und zugleich eines der
        // beiden schreiben wird abgelehnt.
        if (format == AudioFormat.M4A) {
            val dateFields = setOf(TagField.YEAR, TagField.RELEASE_DATE)
            // Here any YEAR or RELEASE_DATE key counts as written, even one mapped to null.
            if (removing.any { it in dateFields } && fields.keys.any { it in dateFields }) {
                removing.first { it in dateFields }
                    .let { throw TagWriteException.FieldRemovalRefused(it) }
            }
        }
        if (fields.isEmpty() && removing.isEmpty()) return TagWriteOutcome.empty()
        val effectiveDiff = buildMap<TagField, String?> {
            for (field in fields.keys) put(field, current[field])
            for (field in removing) put(field, current[field])
        }
        val snapshot = readFileSnapshot(path, format)
        val entry = TagWriteJournalEntry(
            date = TagWriteJournal.timestamp(),
            correctionID = operation,
            filePath = path.toString(),
            oldValues = effectiveDiff,
            newValues = buildMap { fields.forEach { (k, v) -> if (v != null) put(k, v) } },
            fileSize = snapshot.size,
            fileModified = snapshot.modified,
            clearedFields = removing.sortedWith(compareBy { it.name }).takeIf { removing.isNotEmpty() },
            restoreOf = note,
        )
        recordJournal(journal, entry)
        val afterSize = replaceFileSafely(
            path, format, snapshot, 8_388_608L,
            write = { audioFile -> TagAccessor.writeFields(audioFile, format, fields, removing) },
            verify = { verified -> verifyTagsWritten(verified, format, fields, removing) },
        )
        return TagWriteOutcome(entry.newValues, snapshot.size, afterSize, removing)
    }

    /**
     * Setzt das Frontcover (nur JPEG/PNG); ein vorhandenes Frontcover wird
     * vorher neben dem Journal gesichert.
     * @throws TagWriteException
     */
    fun setCoverArt(
        path: Path,
        data: ByteArray,
        mimeType: String,
        operation: String,
        journal: TagWriteJournal,
        note: String? = null,
    ): TagWriteOutcome {
        if (data.isEmpty() || (mimeType != "image/jpeg" && mimeType != "image/png")) {
            throw TagWriteException.CoverFormatRefused
        }
        val format = checkWritableFormat(path)
        val before = readCoverArt(path)
        val snapshot = readFileSnapshot(path, format)
        // The old cover is saved as a blob before the entry is built, so the entry can name it. If
        // that write fails, no entry is recorded and the file is not edited.
        val blobFile = before?.let {
            try {
                writeCoverFile(journal, it)
            } catch (cause: Exception) {
                throw TagWriteException.JournalWriteFailed(cause.failureText())
            }
        }
        val entry = TagWriteJournalEntry(
            date = TagWriteJournal.timestamp(),
            correctionID = operation,
            filePath = path.toString(),
            oldValues = emptyMap(),
            newValues = emptyMap(),
            fileSize = snapshot.size,
            fileModified = snapshot.modified,
            frontCoverChange = FrontCoverJournalChange(
                oldCoverBackupPath = blobFile?.toString(),
                oldMimeType = before?.mimeType,
                newMimeType = mimeType,
                newByteCount = data.size,
            ),
            restoreOf = note,
        )
        recordJournal(journal, entry)
        val afterSize = replaceFileSafely(
            path, format, snapshot,
            8_388_608L + data.size + (before?.imageData?.size ?: 0),
            write = { audioFile -> TagAccessor.writeCover(audioFile, format, data, mimeType) },
            verify = { verified ->
                val cover = TagAccessor.readCover(verified, format)
                if (cover == null || !cover.imageData.contentEquals(data)) {
                    throw TagWriteException.ReadBackMismatch(TagField.ALBUM)
                }
            },
        )
        return TagWriteOutcome(emptyMap(), snapshot.size, afterSize)
    }

    /**
     * Entfernt ein vorhandenes Frontcover, nachdem es neben dem Journal
     * gesichert wurde; ohne Frontcover → leeres Ergebnis.
     * @throws TagWriteException
     */
    fun removeCoverArt(
        path: Path,
        operation: String,
        journal: TagWriteJournal,
        note: String,
    ): TagWriteOutcome {
        val format = checkWritableFormat(path)
        // With no front cover there is nothing to remove or back up, and no entry is journaled.
        val before = readCoverArt(path) ?: return TagWriteOutcome.empty()
        val snapshot = readFileSnapshot(path, format)
        val blobFile = try {
            writeCoverFile(journal, before)
        } catch (cause: Exception) {
            throw TagWriteException.JournalWriteFailed(cause.failureText())
        }
        val entry = TagWriteJournalEntry(
            date = TagWriteJournal.timestamp(),
            correctionID = operation,
            filePath = path.toString(),
            oldValues = emptyMap(),
            newValues = emptyMap(),
            fileSize = snapshot.size,
            fileModified = snapshot.modified,
            frontCoverChange = FrontCoverJournalChange(
                oldCoverBackupPath = blobFile.toString(),
                oldMimeType = before.mimeType,
                newMimeType = "",
                newByteCount = 0,
            ),
            restoreOf = note,
        )
        recordJournal(journal, entry)
        val afterSize = replaceFileSafely(
            path, format, snapshot,
            8_388_608L + before.imageData.size,
            write = { audioFile -> TagAccessor.clearTags(audioFile, format) },
            verify = { verified ->
                val cover = TagAccessor.readCover(verified, format)
                if (cover != null && cover.imageData.contentEquals(before.imageData)) {
                    throw TagWriteException.ReadBackMismatch(TagField.ALBUM)
                }
            },
        )
        return TagWriteOutcome(emptyMap(), snapshot.size, afterSize)
    }

    // -----------------------------------------------------------------------
    // Validation helpers
    // -----------------------------------------------------------------------

    private fun rejectUnsupportedRequestFields(fields: Map<TagField, String?>) {
        TagField.readOnly.firstOrNull { fields[it] != null }
            ?.let { throw TagWriteException.FieldReadOnly(it) }
    }

    private fun validateFieldSupport(format: AudioFormat, fields: Map<TagField, String?>) {
        rejectUnsupportedRequestFields(fields)
        // The first unsupported field aborts the edit, and the error carries only the format.
        fields.keys.firstOrNull { !TagAccessor.supportsField(format, it) }
            ?.let { throw TagWriteException.FormatUnsupportedField(format) }
    }

    /**
     * Nur für M4A: werden Jahr und Erscheinungsdatum zusammen gesetzt,
     * müssen sie übereinstimmen.
     */
    private fun validateYearAndReleaseDate(
        format: AudioFormat, path: Path, fields: Map<TagField, String?>,
    ) {
        if (format != AudioFormat.M4A) return
        val year = fields[TagField.YEAR]
        val date = fields[TagField.RELEASE_DATE]
        // Empty values count as unset. "2020" and "2020-05-01" together conflict, because only
        // exact equality passes.
        if (!year.isNullOrEmpty() && !date.isNullOrEmpty() && year != date) {
            throw TagWriteException.YearDateConflict(path.toString())
        }
    }

    /** Jeder gesetzte Wert muss (getrimmt) gleich zurückgelesen werden, jedes geleerte Feld fehlen. */
    private fun verifyTagsWritten(
        audioFile: AudioFile,
        format: AudioFormat,
        intended: Map<TagField, String?>,
        clearing: Set<TagField>,
    ) {
        val written = TagAccessor.readFields(audioFile, format)
        for ((field, value) in intended) {
            // Values are compared after trimming, so a whitespace-only value matches an absent
            // field.
            if (TextParser.trimToNull(written[field]) != TextParser.trimToNull(value)) {
                throw TagWriteException.ReadBackMismatch(field)
            }
        }
        for (field in clearing) {
            if (TagAccessor.hasField(audioFile, format, field)) {
                throw TagWriteException.ReadBackMismatch(field)
            }
        }
    }

    /** Frontcover der Datei oder null. */
    fun readCoverArt(path: Path): EmbeddedCover? {
        val format = detectFormat(path)
        return TagAccessor.readCover(openAudioFile(path, format), format)
    }

    // -----------------------------------------------------------------------
    // Journal + safe file replacement
    // -----------------------------------------------------------------------

    /**
     * Size, modification time, FLAC MD5, audio fingerprint and permissions
     * of the file before the edit. Size is -1 if it could not be read.
     */
    private fun readFileSnapshot(path: Path, format: AudioFormat): FileSnapshot {
        // -1 marks an unreadable size and disables the size-delta check later.
        val size = runCatching { Files.size(path) }.getOrDefault(-1L)
        val modified = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrNull()
        val flacMD5 = if (format == AudioFormat.FLAC) {
            AudioFormatDetector.flacAudioMd5(AudioFormatDetector.readProbeHead(path))
        } else {
            null
        }
        // A fingerprint is required: without one no edit can be verified, so the edit stops here.
        val audio = runCatching { AudioFormatDetector.fingerprint(path, format) }.getOrNull()
            ?: throw TagWriteException.AudioNotLocated(path.toString())
        // On file systems without POSIX permissions this is null, and nothing is restored after
        // the move.
        val permissions = runCatching { Files.getPosixFilePermissions(path) }.getOrNull()
        return FileSnapshot(size, modified, flacMD5, audio, permissions)
    }

    private fun recordJournal(journal: TagWriteJournal, entry: TagWriteJournalEntry) {
        try {
            journal.append(entry)
        } catch (cause: Exception) {
            throw TagWriteException.JournalWriteFailed(cause.failureText())
        }
    }

    /** Alt-Cover-Bytes als Blob neben der Journal-Datei. */
    private fun writeCoverFile(journal: TagWriteJournal, cover: EmbeddedCover): Path {
        // Every MIME type other than PNG is stored with a jpg extension.
        val extension = if (cover.mimeType == "image/png") "png" else "jpg"
        val base = journal.fileName.removeSuffix(".json")
        // The random UUID gives each saved cover its own blob next to the journal file.
        val blob = journal.file.resolveSibling("$base.cover-${UUID.randomUUID()}.$extension")
        Files.write(blob, cover.imageData)
        return blob
    }

    /**
     * Write into a same-directory temp copy, verify, then replace via
     * [Files.move]. [write] mutates the temp file's AudioFile (tag write or
     * cover write). The temp file is then checked for size delta
     * ([maxSizeDelta]), FLAC MD5 and audio fingerprint, and [verify] reads it
     * back and throws on failure.
     *
     * @return byte size of the replaced file
     */
    private fun replaceFileSafely(
        path: Path,
        format: AudioFormat,
        snapshot: FileSnapshot,
        maxSizeDelta: Long,
        write: (AudioFile) -> Unit,
        verify: (AudioFile) -> Unit,
    ): Long {
        // Hidden temp copy next to the original.
        val temp = path.resolveSibling(".${path.fileName}.renlevo-${UUID.randomUUID()}.tmp")
        // The finally block removes the temp file on every path. After a successful move it no
        // longer exists, so the delete does nothing.
        return try {
            // Failures during copy, write or the listener become TagSaveFailed.
            // TagWriteExceptions, such as TagReadFailed from openAudioFile, pass through
            // unchanged.
            try {
                // The temp copy sits in the same directory, so the final move stays on one file
                // system, which ATOMIC_MOVE needs.
                Files.copy(path, temp, StandardCopyOption.COPY_ATTRIBUTES)
                val tempAudioFile = openAudioFile(temp, format)
                write(tempAudioFile)
                // The tag changes are committed to the temp file here; the listener then sees the
                // written file before any check runs.
                AudioFileIO.write(tempAudioFile)
                writeListener?.invoke(temp)
            } catch (e: TagWriteException) {
                throw e
            } catch (cause: Exception) {
                throw TagWriteException.TagSaveFailed(path.toString())
            }
            // This is the temp file's size, measured before the move and returned as the new size.
            // For a 10,000,000-byte original and an 8,388,608-byte limit, sizes from 1,611,392 to
            // 18,388,608 pass.
            val afterSize = Files.size(temp)
            // A snapshot size of -1 means the size could not be read, and the size check is
            // skipped.
            if (snapshot.size >= 0) {
                val delta = abs(afterSize - snapshot.size)
                if (delta > maxSizeDelta) {
                    throw TagWriteException.FileSizeChanged(snapshot.size, afterSize)
                }
            }
            // FLAC MD5 muss gleich bleiben.
            if (format == AudioFormat.FLAC && snapshot.flacMD5 != null) {
                val afterMd5 = AudioFormatDetector.flacAudioMd5(AudioFormatDetector.readProbeHead(temp))
                if (afterMd5 == null || !afterMd5.contentEquals(snapshot.flacMD5)) {
                    throw TagWriteException.FlacChecksumChanged(path.toString())
                }
            }
            // Audio-Fingerprint muss gleich bleiben.
            val afterFingerprint = runCatching { AudioFormatDetector.fingerprint(temp, format) }.getOrNull()
            if (afterFingerprint == null || !afterFingerprint.contentEquals(snapshot.audio)) {
                throw TagWriteException.AudioChangedStop(path.toString())
            }
            // Verification reopens the temp file from disk, so read-back checks what
            // AudioFileIO.write persisted, not the in-memory object that was edited.
            verify(openAudioFile(temp, format))
            try {
                try {
                    // Any other IOException from either move attempt becomes TagSaveFailed.
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
                }
            } catch (cause: IOException) {
                throw TagWriteException.TagSaveFailed(path.toString())
            }
            // POSIX-Rechte wiederherstellen, wo unterstützt; Fehler werden ignoriert.
            snapshot.permissions?.let { permissions ->
                runCatching { Files.setPosixFilePermissions(path, permissions) }
            }
            // Änderungszeit auf jetzt setzen; Fehler werden ignoriert.
            runCatching {
                // The modification time becomes the current time, so snapshot.modified in the
                // journal entry is the only record of the old value.
                Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()))
            }
            afterSize
        } finally {
            // Temp-Datei auf beiden Pfaden entfernen.
            runCatching { Files.deleteIfExists(temp) }
        }
    }

    /**
     * Falls back to the exception's class name when there is no message.
     */
    private fun Exception.failureText(): String = message ?: this::class.java.simpleName

}
