/*
 * Serializable wrapper for a "nowPlaying" JSON field, which defaults to a list with no entries
 * when the field is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class NowPlayingPayload(
    val nowPlaying: NowPlayingListDto = NowPlayingListDto(),
)
