/*
 * Holds an id, a name and an optional cover art id.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * A missing coverArtId decodes as null, since it has a default.
 */
@Serializable
data class DirectoryEntry(
    val id: String,
    val name: String,
    val coverArtId: String? = null,
)
