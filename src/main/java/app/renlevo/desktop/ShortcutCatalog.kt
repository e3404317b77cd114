package app.renlevo.desktop

/**
 * The shortcut manifest for the keyboard-shortcut surfaces.
 *
 * [forwardLabel] / [backLabel] are the labels placed on the ←/→ arrow rows.
 */
object ShortcutCatalog {

    /**
     * The forward-skip and back-skip labels. [chordForLabel] looks rows up by
     * these same strings.
     */
    val forwardLabel = "Forward 10 seconds"
    /**
     * Both labels are used for the arrow rows in entries and for chordForLabel lookups, which
     * match the exact string. Renaming one renames its row and its lookup together. A lookup using
     * a literal copy of the old text would then get "". For example, chordForLabel(backLabel)
     * gives the seekBackward row's displayChord, which is "←" unless ShortcutBindings holds a
     * remap.
     */
    val backLabel = "Back 10 seconds"

    /**
     * Which group a shortcut row belongs to.
     */
    enum class ShortcutGroup(val title: String) {
        /**
         * The declaration order sets entriesByGroup's section order: Controls, Go, App. Within a
         * section, rows keep their order from entries. A new constant with no rows still appears,
         * paired with an empty list.
         */
        CONTROLS("Controls"),
        GO("Go"),
        APP("App"),
    }

    /** One shortcut row: group, human label, and its default chord.
     *
     * The row's displayed chord is [displayChord]. [bareArrow] marks rows bound
     * to a bare arrow key. `id` is the [ShortcutBindings] action id.
     */
    data class Entry(
        val group: ShortcutGroup,
        val label: String,
        val chord: String,
        val optional: Boolean = false,
        val bareArrow: Boolean = false,
        val id: String = "",
    ) {
        /** Override-aware chord label (the user's remap, else the default). */
        val displayChord get() = ShortcutBindings.shortcutLabel(id, chord)
        /** True when this row is not a bare-arrow row and its action is rebindable. */
        val isShortcutShown get() = !bareArrow && ShortcutBindings.isRebindable(id)
        /** True when this row's action id is one of the reserved actions. */
        val isListed get() = id in ShortcutBindings.reservedActions
    }

    /**
     * The shortcut manifest.
     */
    val entries: List<Entry> = listOf(
        // Controls (playback + player keys)
        Entry(ShortcutGroup.CONTROLS, "Play or pause", "Ctrl+P", id = "play"),
        Entry(ShortcutGroup.CONTROLS, "Next track", "Ctrl+Right", id = "next"),
        Entry(ShortcutGroup.CONTROLS, "Previous track", "Ctrl+Left", id = "previous"),
        Entry(ShortcutGroup.CONTROLS, "Stop", "Ctrl+.", optional = true, id = "stop"),
        Entry(ShortcutGroup.CONTROLS, "Volume Up", "↑", bareArrow = true, id = "volumeUp"),
        Entry(ShortcutGroup.CONTROLS, "Volume Down", "↓", bareArrow = true, id = "volumeDown"),
        Entry(ShortcutGroup.CONTROLS, forwardLabel, "→", bareArrow = true, id = "seekForward"),
        Entry(ShortcutGroup.CONTROLS, backLabel, "←", bareArrow = true, id = "seekBackward"),
        Entry(ShortcutGroup.CONTROLS, "Toggle shuffle", "Ctrl+Shift+S", id = "shuffle"),
        Entry(ShortcutGroup.CONTROLS, "Cycle repeat", "Ctrl+Shift+R", id = "repeat"),
        Entry(ShortcutGroup.CONTROLS, "Toggle AutoMix", "Ctrl+Shift+A", optional = true, id = "automix"),
        Entry(ShortcutGroup.CONTROLS, "Favorite the playing track", "Ctrl+L", optional = true, id = "love"),
        Entry(ShortcutGroup.CONTROLS, "Rate the playing track 1 to 5", "Ctrl+Alt+1 … 5", optional = true, id = "rate"),
        Entry(ShortcutGroup.CONTROLS, "Remove the rating", "Ctrl+Alt+0", optional = true, id = "unrate"),
        // Go (destinations)
        Entry(ShortcutGroup.GO, "Home", "Ctrl+1", id = "home"),
        Entry(ShortcutGroup.GO, "Artists", "Ctrl+2", id = "artists"),
        Entry(ShortcutGroup.GO, "Albums", "Ctrl+3", id = "albums"),
        Entry(ShortcutGroup.GO, "Songs", "Ctrl+4", id = "songs"),
        Entry(ShortcutGroup.GO, "Favorites", "Ctrl+5", id = "favorites"),
        Entry(ShortcutGroup.GO, "Search", "Ctrl+F", id = "search"),
        Entry(ShortcutGroup.GO, "Back", "Alt+Left, or Ctrl+[", optional = true, id = "back"),
        // App
        Entry(ShortcutGroup.APP, "Settings", "Ctrl+,", id = "settings"),
        Entry(ShortcutGroup.APP, "Command palette", "Ctrl+K", optional = true, id = "commandPalette"),
        Entry(ShortcutGroup.APP, "Refresh", "Ctrl+R", optional = true, id = "refresh"),
        Entry(ShortcutGroup.APP, "Bigger Text", "Ctrl+=", optional = true, id = "textBigger"),
        Entry(ShortcutGroup.APP, "Smaller Text", "Ctrl+-", optional = true, id = "textSmaller"),
        Entry(ShortcutGroup.APP, "Actual Size", "Ctrl+0", optional = true, id = "textActualSize"),
        Entry(ShortcutGroup.APP, "Mini player", "Ctrl+Shift+M", optional = true, id = "miniplayer"),
        Entry(ShortcutGroup.APP, "Full screen", "F11", optional = true, id = "fullScreen"),
        Entry(ShortcutGroup.APP, "Close window", "Ctrl+W", optional = true, id = "closeWindow"),
        Entry(ShortcutGroup.APP, "Quit", "Ctrl+Q", optional = true, id = "quit"),
    )

    /** Shortcut entries grouped by their section, in display order. */
    val entriesByGroup: List<Pair<ShortcutGroup, List<Entry>>> =
        ShortcutGroup.entries.map { group -> group to entries.filter { it.group == group } }

    /**
     * The displayed chord for the row with exactly this [Entry.label], or an
     * empty string when no row matches.
     */
    fun chordForLabel(label: String): String =
        entries.firstOrNull { it.label == label }?.displayChord ?: ""
}
