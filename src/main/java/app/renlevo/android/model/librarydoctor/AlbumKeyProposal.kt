package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.Serializable

/**
 * One per-field proposal row: an album field and the value proposed for it, `null` when there is
 * no value.
 */
@Serializable
data class AlbumKeyProposal(
    val field: AlbumKeyField,
    val value: String?,
)
