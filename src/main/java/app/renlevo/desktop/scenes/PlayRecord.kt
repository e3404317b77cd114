package app.renlevo.desktop.scenes

import java.time.Instant

/** One play of the history, as the listening stats count it. */
data class PlayRecord(val playedAt: Instant, val title: String, val artist: String?, val album: String?, val durationSeconds: Int? = null)
