package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.Serializable

/**
 * One tag-correction journal entry, recording a file's tag values before and after a write.
 *
 * The optional fields default to null and are only written when set.
 */
@Serializable
data class TagWriteJournalEntry(
    val date: String,
    val correctionID: String,
    val filePath: String,
    val oldValues: Map<TagField, String?>,     // snapshot BEFORE the write
    val newValues: Map<TagField, String>,      // snapshot AFTER the write
    val fileSize: Long,
    val fileModified: Long?,
    val frontCoverChange: FrontCoverJournalChange? = null,
    val clearedFields: List<TagField>? = null,
    val restoreOf: String? = null,
    val lyricsFile: LyricsFileJournalChange? = null,
    val coverFile: LyricsFileJournalChange? = null,
    val artistImageFile: ArtistImageJournalChange? = null,
    val trashedFile: TrashedFileJournalChange? = null,
)
