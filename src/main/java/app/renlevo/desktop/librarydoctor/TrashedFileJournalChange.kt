package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.Serializable

/**
 * Only byteCount must appear in serialized input; the other fields default to null.
 */
@Serializable
data class TrashedFileJournalChange(
    val byteCount: Long?,
    val trashPath: String? = null,
    val movedBack: Boolean? = null,
    val moved: Boolean? = null,
) {
    // A change counts as a move when it is flagged as one or records a trash location.
    val isMove: Boolean
        get() = moved == true || trashPath != null
}
