/*
 * Serializable pair of optional track and artist names, each null when missing.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackMetadata(
    val track_name: String? = null,
    val artist_name: String? = null,
)
