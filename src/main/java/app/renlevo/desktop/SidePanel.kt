package app.renlevo.desktop

/** Which side panel is open; a single slot, so at most one at a time. */
internal enum class SidePanel { NONE, QUEUE, LYRICS }
