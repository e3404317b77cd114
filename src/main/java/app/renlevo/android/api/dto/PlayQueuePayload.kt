package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * Wrapper that nests the queue under `playQueue`; a missing `playQueue`
 * deserializes to an empty [PlayQueueDto].
 */
@Serializable
data class PlayQueuePayload(
    val playQueue: PlayQueueDto = PlayQueueDto(),
)
