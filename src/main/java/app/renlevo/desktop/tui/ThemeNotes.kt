package app.renlevo.desktop.tui

/** The line the theme picker shows under a palette's name. */
object ThemeNotes {

    /** One palette's [name] and the [text] that describes it. */
    data class Note(val name: String, val text: String)

    /** Notes for [palette]: whether it is light, dark or the terminal's own, and its accent. */
    fun notesFor(palette: TuiPalette): List<Note> = listOf(
        Note(
            palette.name,
            if (palette.isTerminal) palette.modeLabel else "${palette.modeLabel}, accent #%06X".format(palette.accent),
        ),
    )
}
