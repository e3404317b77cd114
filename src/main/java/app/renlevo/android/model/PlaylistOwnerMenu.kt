package app.renlevo.android.model

/**
 * Owner-picker data for one server.
 *
 * [owners] are the distinct foreign owner names, sorted naturally. [selection]
 * is the stored choice already resolved against the playlists.
 */
data class PlaylistOwnerMenu(
    val owners: List<String>,
    val selection: PlaylistOwnerSelection,
)
