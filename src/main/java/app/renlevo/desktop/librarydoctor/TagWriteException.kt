package app.renlevo.desktop.librarydoctor

/** A tag write that was refused or stopped. */
sealed class TagWriteException(message: String) : Exception(message) {

    /** The extension and the sniffed content type of one file disagree. */
    class ExtensionMismatch(private val format: AudioFormat, private val detected: String) :
        TagWriteException("Refused: the file extension says ${format.displayName} but the " +
                "content looks like $detected. Nothing was written.")

    /** The chosen cover is neither JPEG nor PNG. */
    object CoverFormatRefused :
        TagWriteException("Refused: the cover must be a JPEG or PNG image.")

    /** The safety journal could not be created or written — nothing was touched. */
    class JournalWriteFailed(private val reason: String) :
        TagWriteException("The safety journal could not be written ($reason), so the file " +
                "was not touched.")

    /**
     * Thrown with the path that was asked for. The path is private, so callers get it only through
     * the message text.
     */
    class FileNotFound(private val path: String) : TagWriteException("File not found: $path")

    /**
     * The file exists but its bytes could not be read. Like FileNotFound, the path is reported
     * only in the message.
     */
    class FileReadFailed(private val path: String) : TagWriteException("File could not be read: $path")

    /** The tag container of this file cannot be written safely (yet). */
    class UnwritableKind(val kind: String) :
        TagWriteException("Refused: tags in $kind files cannot be written safely yet, " +
                "so nothing was written.")

    /** The tags of the file could not be read. */
    class TagReadFailed(private val path: String) :
        TagWriteException("The file's tags could not be read: $path")

    /**
     * Saving the tags themselves failed. The read-only folder is offered only as a hint in the
     * text; nothing here checks for it.
     */
    class TagSaveFailed(private val path: String) :
        TagWriteException("The tags could not be saved (is the folder read-only?): $path")

    /** The file type has no tag writer. */
    class UnsupportedFileType(private val fileExtension: String) :
        TagWriteException("Unsupported file type .$fileExtension: Library Doctor and Copy to " +
                "Navidrome cannot write its tags.")

    /** Read-back verification failed. */
    class ReadBackMismatch(private val field: TagField) :
        TagWriteException("Safety stop: ${field.displayLabel} did not read back as written, " +
                "so the file was left as it was.")

    /**
     * Stops the write when the FLAC checksum read after the edit differs from the one read before
     * it.
     */
    class FlacChecksumChanged(private val path: String) :
        TagWriteException("Safety stop: the FLAC audio checksum changed, which must never " +
                "happen for a tag edit: $path")

    /**
     * Both sizes are in bytes and printed as plain numbers, e.g. before 4000000 and after 3200000
     * give "(4000000 to 3200000 bytes)".
     */
    class FileSizeChanged(private val before: Long, private val after: Long) :
        TagWriteException("Safety stop: the file size changed more than a tag edit should " +
                "($before to $after bytes). Check the file.")

    /** The audio data in a file could not be located, so the change could not be checked. */
    class AudioNotLocated(private val path: String) :
        TagWriteException("Refused: the audio data in this file could not be located, so " +
                "a change could not be checked and nothing was written: $path")

    /** The audio data changed, which a tag edit must never do, so the write is stopped. */
    class AudioChangedStop(private val path: String) :
        TagWriteException("Safety stop: the audio data changed, which must never happen " +
                "for a tag edit: $path")

    /** A cover change names neither picture bytes nor a file to take them from. Nothing was written. */
    object NoCoverSource :
        TagWriteException("No cover picture was found for this file, so nothing was written.")

    /**
     * The file changed between "Check files" and "Write tags", so nothing was written.
     */
    object FileChangedSinceCheck :
        TagWriteException("This file changed since it was checked, so nothing was written. " +
                "Check the files again.")

    /**
     * A tag the user confirmed cannot be removed from this file. Nothing was written.
     */
    class FieldRemovalRefused(private val field: TagField) :
        TagWriteException("Refused: ${field.displayLabel} cannot be removed from this file, " +
                "so nothing was written.")

    /**
     * One field cannot be stored in this file type. Nothing was written.
     */
    class FormatUnsupportedField(private val format: AudioFormat) :
        TagWriteException("Refused: one of these fields cannot be stored in a " +
                "${format.displayName} file, so nothing was written.")

    /**
     * The selection holds a read-only field — shown, but never writable.
     */
    class FieldReadOnly(private val field: TagField) :
        TagWriteException("Refused: ${field.displayLabel} is only read, never written, " +
                "so nothing was written.")

    /**
     * The year and the release date are the same tag in this file, and the two new values
     * disagree. Nothing was written.
     */
    class YearDateConflict(private val path: String) :
        TagWriteException("Refused: in this file the year and the release date are one tag, " +
                "and the two new values differ, so nothing was written: $path")
}
