package app.renlevo.desktop.system.sni

/**
 * The tray's current menu rows and tooltip text, bundled into one value.
 */
internal data class TraySnapshot(
    val rows: List<TrayRow>,
    val tooltip: String,
)
