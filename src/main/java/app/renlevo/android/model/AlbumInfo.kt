package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * Album facts: a description and links.
 *
 * [notes] is stored raw; the cleanup runs each time the text is read.
 */
@Serializable
data class AlbumInfo(
    val notes: String? = null,
    val musicBrainzId: String? = null,
    val lastFmUrl: String? = null,
    val imageUrl: String? = null,
) {
    /**
     * This runs the full cleanup, so checking it and then reading readableNotes cleans the notes
     * twice.
     */
    val hasDescription: Boolean
        get() = readableNotes != null

    /** The description ready to show, or null if nothing remains after cleanup. */
    val readableNotes: String?
        get() = notes?.let(BiographyCleaner::clean)?.trim()?.takeIf { it.isNotEmpty() }
}
