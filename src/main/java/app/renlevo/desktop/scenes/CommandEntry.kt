package app.renlevo.desktop.scenes

/** One palette row: a label, its shortcut, and what it does. */
internal data class CommandEntry(
    val title: String,
    val shortcut: String?,
    val target: Action,
    val enabled: Boolean = true
)
