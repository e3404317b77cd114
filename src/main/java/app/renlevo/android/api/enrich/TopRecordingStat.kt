/*
 * Holds one recording's stats; each field is null when its JSON key is missing.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class TopRecordingStat(
    val track_name: String? = null,
    val artist_name: String? = null,
    val listen_count: Long? = null,
)
