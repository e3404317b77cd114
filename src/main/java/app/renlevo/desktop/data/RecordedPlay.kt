package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

/** One recorded play. */
@Serializable
data class RecordedPlay(
    val playedAtMs: Long,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationSeconds: Int? = null,
    val albumId: String? = null,
    val trackId: String? = null,
)
