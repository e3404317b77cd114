/*
 * Serializable request body that carries recording identifiers under a JSON key spelled exactly as
 * the property.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class PopularityRecordingBody(
    val recording_mbids: List<String>,
)
