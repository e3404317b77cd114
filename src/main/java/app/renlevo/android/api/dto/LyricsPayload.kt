/*
 * Serializable wrapper holding one LyricsDto under the lyrics key, falling back to a
 * default-constructed LyricsDto when the key is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LyricsPayload(
    val lyrics: LyricsDto = LyricsDto(),
)
