/*
 * Serializable flagged-track record; its id mirrors trackId, and album and flaggedAt have
 * defaults.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricsFlag(
    val trackId: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val flaggedAt: Long = 0,
) {
    val id: String get() = trackId
}
