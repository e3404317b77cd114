package app.renlevo.desktop.scenes

/** Display data for one tile in a ranked list. */
data class RankedTile(
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val resolved: Boolean,
    val rank: Int,
)
