package app.renlevo.desktop.data

/** Which side panel is open, if any. */
enum class PanelMode { NONE, LYRICS, UP_NEXT }
