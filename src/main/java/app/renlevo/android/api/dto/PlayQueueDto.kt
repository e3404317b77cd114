package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * Saved play queue: its entries, the current entry and position, and who last changed it and when.
 *
 * Every field is optional; missing ones fall back to an empty list or null.
 */
@Serializable
data class PlayQueueDto(
    val entry: List<TrackDto> = emptyList(),
    @Serializable(with = NullableStringSerializer::class) val current: String? = null,
    val position: Long? = null,
    val changedBy: String? = null,
    val changed: String? = null,
)
