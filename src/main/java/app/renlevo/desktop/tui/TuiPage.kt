/*
 * Bundles a screen's rows, optional summary and message, and loading flag.
 */
package app.renlevo.desktop.tui

data class TuiPage(
    val rows: List<TuiRow> = emptyList(),
    val summary: String? = null,
    val loading: Boolean = false,
    val message: String? = null,
)
