package app.renlevo.desktop.system.sni

/**
 * A desktop tray context-menu row, in display order. Stable [id]s (not label
 * text) are how a click is recognized and routed to the matching
 * [TrayActions] callback, so identity is decoupled from the label.
 */
internal sealed interface TrayRow {
    /**
     * Ids should be unique within one list, because perform() acts only on the first row whose id
     * matches.
     */
    val id: TrayRowId

    /** A clickable/disabled labeled row. */
    data class Item(override val id: TrayRowId, val label: String, val enabled: Boolean = true) : TrayRow

    data class Separator(override val id: TrayRowId) : TrayRow
}
