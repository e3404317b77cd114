package app.renlevo.desktop

/** Which side panel is open; a single slot, so at most one at a time. */
enum class SidePanel { NONE, QUEUE, LYRICS }
