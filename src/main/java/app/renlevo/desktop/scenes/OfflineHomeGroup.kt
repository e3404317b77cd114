package app.renlevo.desktop.scenes

/**
 * Offline-mode Home group: a set of downloaded tracks shown as one Home entry.
 */
data class OfflineHomeGroup(
    val id: String,
    val title: String,
    val subtitle: String,
    val coverArtId: String?,
    val trackIds: List<String>,
    val albumId: String? = null,
    val playlistId: String? = null,
    val isSong: Boolean = false,
)
