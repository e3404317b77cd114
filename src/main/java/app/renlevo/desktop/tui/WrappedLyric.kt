package app.renlevo.desktop.tui

/**
 * A lyric line word-wrapped to the panel, with the row at which its wrapped
 * text starts.
 */
data class WrappedLyric(val index: Int, val startRow: Int, val wrapped: List<String>)
