/*
 * Serializable record of one cover change; the old backup path and old MIME type may be null.
 */
package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.Serializable

@Serializable
data class FrontCoverJournalChange(
    val oldCoverBackupPath: String?,
    val oldMimeType: String?,
    val newMimeType: String,
    val newByteCount: Int,
)
