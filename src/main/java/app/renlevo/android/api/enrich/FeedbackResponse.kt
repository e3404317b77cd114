/*
 * Serializable wrapper for a feedback list, which stays null when the field is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResponse(
    val feedback: List<FeedbackEntry>? = null,
)
