/*
 * Serializes a recording_mbid and an integer score; neither has a default, so both are required.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class RecordingFeedbackBody(val recording_mbid: String, val score: Int)
