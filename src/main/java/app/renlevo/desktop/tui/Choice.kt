package app.renlevo.desktop.tui

/**
 * Equality compares all four fields, so a comparator tie does not mean two choices are equal.
 */
data class Choice(
    val header: HeaderStyle,
    val logoRows: Int,
    val headerRows: Int,
    val compact: Boolean,
)
