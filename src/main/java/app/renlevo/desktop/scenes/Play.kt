package app.renlevo.desktop.scenes

import java.time.Instant

/** A single play-history entry. */
data class Play(
    val playedAt: Instant,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationSeconds: Int? = null,
)
