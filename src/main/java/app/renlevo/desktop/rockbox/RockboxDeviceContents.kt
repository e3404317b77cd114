package app.renlevo.desktop.rockbox

/**
 * The contents of a connected Rockbox device, with its storage capacity.
 */
data class RockboxDeviceContents(
    val albums: List<RockboxAlbumItem> = emptyList(),
    val artists: List<RockboxArtistItem> = emptyList(),
    val songs: List<RockboxSongItem> = emptyList(),
    val playlists: List<RockboxPlaylistItem> = emptyList(),
    val usedGb: Double = 0.0,
    val totalGb: Double = 0.0,
    val freeGb: Double = 0.0,
)
