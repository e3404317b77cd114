/*
 * Plain record of a playing track with optional user, player, position and state.
 */
package app.renlevo.android.model

data class NowPlayingEntry(
    val track: Track,
    val username: String?,
    val minutesAgo: Int,
    val playerId: String?,
    val playerName: String?,
    val positionMs: Long?,
    val state: String?,
)
