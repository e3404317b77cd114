/*
 * Wraps a decoded top-recordings stats reply, leaving payload null whenever the JSON lacks that
 * field.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class TopRecordingsStatsResponse(
    val payload: TopRecordingsStatsPayload? = null,
)
