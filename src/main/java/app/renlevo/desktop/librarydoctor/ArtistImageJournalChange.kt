/*
 * Serializable record with a created flag, byte count, SHA-256 string and replaced images (empty
 * by default).
 */
package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.Serializable

@Serializable
data class ArtistImageJournalChange(
    val created: Boolean,
    val byteCount: Int,
    val sha256: String,
    val replaced: List<ReplacedArtistImage> = emptyList()
)
