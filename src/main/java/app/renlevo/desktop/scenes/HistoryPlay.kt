package app.renlevo.desktop.scenes

/**
 * Data class equality compares all five fields, so repeat plays with identical values are equal.
 */
data class HistoryPlay(
    val title: String,
    val artist: String,
    /** Album name, or null when there is none. */
    val album: String?,
    /** Label for how long ago the track was played, or null. */
    val playedAgo: String?,
    val imageUrl: String?,
)
