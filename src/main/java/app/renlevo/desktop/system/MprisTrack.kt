package app.renlevo.desktop.system

/** Track metadata exposed over MPRIS. */
data class MprisTrack(
    val id: String,
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val durationMs: Long? = null,
    val artUrl: String? = null,
    val artistId: String? = null,
    val albumId: String? = null,
)
