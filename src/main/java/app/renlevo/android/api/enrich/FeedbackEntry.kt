/*
 * Holds one feedback row whose metadata and recording ID both decode to null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

/**
 * Property names serve directly as the serialized keys, so the snake_case names must match the
 * input.
 */
@Serializable
data class FeedbackEntry(
    val track_metadata: FeedbackMetadata? = null,
    val recording_mbid: String? = null,
)
