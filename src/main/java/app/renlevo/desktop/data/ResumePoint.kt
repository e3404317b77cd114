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
) {
    /** A point of the queue that plays, as `ResumePointSaver` keeps it: [serverBaseUrl] and [userName] are the collection's id and kind. */
    constructor(serverBaseUrl: String, userName: String, index: Int, positionMs: Long, queueSize: Int, savedAtMs: Long,
                firstMissingIndex: Int?, trackId: String?, shuffleEnabled: Boolean) :
        this(serverBaseUrl, userName, index, positionMs, queueSize, savedAtMs, firstMissingIndex, trackId, shuffleEnabled as Boolean?)

    /** A fresh point of the album [albumId], as `ResumePointResolver` makes it. */
    constructor(albumId: String, contextType: String, trackIndex: Int, positionMs: Long, totalTracks: Int, updatedAt: Long, trackId: String) :
        this(albumId, contextType, trackIndex, positionMs, totalTracks, updatedAt, null, trackId, null)
}
