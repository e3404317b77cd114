package app.renlevo.desktop.scenes

/**
 * An item the navigation bar can show.
 */
enum class TopBarItem {
    /** A labeled Done button in the bar. */
    DoneBar,

    /** The header glyph. */
    HeaderGlyph,
}
