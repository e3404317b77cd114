package app.renlevo.desktop.tui

/** A selection position plus the scroll offset of the list it belongs to. */
internal data class Cursor(val index: Int = 0, val offset: Int = 0)
