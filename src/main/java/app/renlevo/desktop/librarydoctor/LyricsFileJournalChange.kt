package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.Serializable

/**
 * One lyrics file change as recorded in the journal: [created] says the write made the file,
 * [byteCount] and [sha256] describe the written contents, and [previousContents] and [putBack]
 * are optional.
 */
@Serializable
data class LyricsFileJournalChange(
    val created: Boolean,
    val byteCount: Int,
    val sha256: String,
    val previousContents: String? = null,
    val putBack: Boolean? = null,
)
