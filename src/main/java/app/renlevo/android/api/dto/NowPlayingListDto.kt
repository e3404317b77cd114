/*
 * Serializable list of now-playing entries under the JSON key "entry", which decodes to an empty
 * list when the key is missing.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class NowPlayingListDto(
    val entry: List<NowPlayingEntryDto> = emptyList(),
)
