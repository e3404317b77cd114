package app.renlevo.desktop.scenes

/**
 * The per-tile action surface a downloads tile renders with: whether its rows are
 * drag sources and the remove-download action its menu closes over.
 */
internal data class DownloadedTileActions(
    val canDrag: Boolean,
    val onRemove: (() -> Unit)?,
)
