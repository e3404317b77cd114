package app.renlevo.android.api

import kotlinx.serialization.Serializable

/**
 * One queued rating write for the item [itemId].
 */
@Serializable
data class PendingRating(
    val itemId: String,
    val rating: Int,
    val queuedAtMs: Long,
)
