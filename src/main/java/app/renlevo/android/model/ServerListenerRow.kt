package app.renlevo.android.model

/**
 * A row describing one listener on the server and what they are playing.
 */
data class ServerListenerRow(
    val id: String,
    val username: String,
    val title: String,
    val artist: String?,
    val playerName: String?,
    val minutesAgo: Int,
    val isPaused: Boolean,
    val coverArtId: String?,
    val albumId: String?,
)
