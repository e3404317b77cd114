package app.renlevo.desktop.tui

/** The in-pane sidebar tabs: the browser plus the side panels the layout opens when room allows. */
enum class PaneTab { BROWSER, UP_NEXT, LYRICS }
