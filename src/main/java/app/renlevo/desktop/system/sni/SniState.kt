package app.renlevo.desktop.system.sni

/** Everything the item publishes, by property. */
internal class SniState(
    val snapshot: TraySnapshot,
    val revision: Long,
    val iconName: String,
    val pixmaps: List<SniPixmap>,
)
