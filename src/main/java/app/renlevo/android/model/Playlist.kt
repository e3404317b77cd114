package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * A server playlist as the library lists it. Every property but id and name has a default,
 * so a cached or partial playlist may omit them.
 */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val comment: String? = null,
    val owner: String? = null,
    val songCount: Int? = null,
    val durationSeconds: Int? = null,
    val isPublic: Boolean? = null,
    val created: String? = null,
    val changed: String? = null,
    val coverArtId: String? = null,
    val readonly: Boolean? = null,
)
