package app.renlevo.android.api

import kotlinx.serialization.Serializable

/**
 * One queued add-to-playlist operation. Either targets an existing playlist via
 * [playlistId], or — when [createName] is non-null — describes a new playlist named
 * [createName] with [songIds] as its contents: see [isCreate].
 */
@Serializable
data class PendingPlaylistAdd(
    val id: String,
    val playlistId: String,
    val songIds: List<String>,
    val queuedAtMs: Long,
    val createName: String? = null,
    val createComment: String? = null,
    val createIsPublic: Boolean? = null,
) {
    /**
     * Only createName decides this; a set createComment or createIsPublic without a name still
     * counts as an add to playlistId.
     */
    val isCreate: Boolean get() = createName != null
}
