/*
 * Holds recording stats; a missing recordings key decodes as an empty list.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class TopRecordingsStatsPayload(
    val recordings: List<TopRecordingStat> = emptyList(),
)
