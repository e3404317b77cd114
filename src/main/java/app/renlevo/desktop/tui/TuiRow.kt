package app.renlevo.desktop.tui

/**
 * One line of a list in the TUI.
 */
data class TuiRow(
    val primary: String,
    val secondary: String? = null,
    val trailing: String? = null,
    /** A short marker drawn before [primary]. */
    val leading: String? = null,
    val subject: Action = Action.None,
    /** The track this row plays, for a row that is one. */
    val trackId: String? = null,
    val starred: Boolean = false,
    val downloaded: Boolean = false,
    /** Whether this row is a section heading. */
    val isHeading: Boolean = false
)
