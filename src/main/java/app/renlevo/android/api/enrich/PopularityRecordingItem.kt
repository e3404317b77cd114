/*
 * Decodes one recording's total listen and user counts as Long, and each field stays null when its
 * key is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class PopularityRecordingItem(
    val recording_mbid: String? = null,
    val total_listen_count: Long? = null,
    val total_user_count: Long? = null,
)
