/*
 * Applies one planned file write in a fixed order. It re-reads the file's tags to confirm the
 * planned old values still hold, then sets or clears text tags, then embeds a cover taken from raw
 * bytes, an image file or another audio file. The tag update and the cover write get the same
 * journal and correction ID.
 */
package app.renlevo.desktop.librarydoctor

import java.nio.file.Files

object CoverImageWriter {
    @Throws(TagWriteException::class)
    fun write(target: LibraryDoctorFileWrite, journal: TagWriteJournal) {
        // Refuse to write when the file's tags no longer match the values seen when planning
        target.plannedOld?.let { planned ->
            val current = AudioTagWriter.readTags(target.file)
            // Both sides go through trimToNull before comparing, and the first mismatch throws
            // FileChangedSinceCheck before anything is written.
            planned.forEach { (field, oldValue) ->
                if (TextParser.trimToNull(current[field]) != TextParser.trimToNull(oldValue)) throw TagWriteException.FileChangedSinceCheck
            }
        }
        if (target.changes.isNotEmpty() || target.clearing.isNotEmpty()) {
            AudioTagWriter.updateTags(target.file, target.changes, target.clearing, target.correctionID, journal)
        }
        // With no cover, the method ends after the tag update.
        val cover = target.cover ?: return
        val (data, mime) = when (cover) {
            is CoverArt.ImageBytes -> cover.data to cover.mimeType
            is CoverArt.ImageFile -> (mimeTypeOf(cover.path.fileName.toString()) ?: throw TagWriteException.CoverFormatRefused).let { Files.readAllBytes(cover.path) to it }
            is CoverArt.EmbeddedInAudio -> {
                val source = AudioTagWriter.readCoverArt(cover.audioFile) ?: throw TagWriteException.CoverFormatRefused
                val sourceMime = source.mimeType ?: throw TagWriteException.CoverFormatRefused
                // Rewrites image/jpg to image/jpeg, and any other type passes through unchanged.
                source.imageData to if (sourceMime == "image/jpg") "image/jpeg" else sourceMime
            }
        }
        AudioTagWriter.setCoverArt(target.file, data, mime, target.correctionID, journal)
    }
    /**
     * Only jpg, jpeg or png extensions yield a type, in any letter case: "Cover.JPG" gives
     * image/jpeg, while a name without a dot gives null.
     */
    fun mimeTypeOf(name: String): String? = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        else -> null
    }
}
