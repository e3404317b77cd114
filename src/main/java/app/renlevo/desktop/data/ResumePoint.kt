package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

/**
 * Where playback was in a collection, identified by [collectionId] and [collectionKind].
 *
 * [trackIndex] and [positionMs] give the track and the position within it; [trackCount] is the
 * collection's size when the point was saved. The optional fields default to null when absent.
 */
@Serializable
data class ResumePoint(
    val collectionId: String,
    val collectionKind: String,
    val trackIndex: Int,
    val positionMs: Long,
    val trackCount: Int,
    val updatedAtMs: Long,
    val firstForeignIndex: Int? = null,
    val trackId: String? = null,
    val wasShuffled: Boolean? = null,
)
