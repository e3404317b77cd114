package app.renlevo.desktop.system.sni

/**
 * Stable identifier for each menu row: [dbusId] is the row's item id in the
 * D-Bus menu tree, which is how a click routes back to the intended
 * [TrayActions] callback without depending on the label string.
 */
internal enum class TrayRowId(val dbusId: Int) {
    /**
     * dbusId values must stay unique; ofDBusId returns the first entry that matches.
     */
    TRACK(1),
    TRACK_SEPARATOR(2),
    PREVIOUS(3),
    PLAY_PAUSE(4),
    NEXT(5),
    TRANSPORT_SEPARATOR(6),
    OPEN(7),
    QUIT(8),

    /** Radio-mode row 2: subtitle (omitted when blank). */
    RADIO_DETAIL(9),

    /** Radio-mode row 3: footnote (omitted when blank). */
    RADIO_FOOTNOTE(10),

    /** Standalone Stop control shown only in radio mode. */
    STOP(11),
    ;

    companion object {
        /**
         * Null for an id that no entry uses.
         */
        fun ofDBusId(id: Int): TrayRowId? = entries.firstOrNull { it.dbusId == id }
    }
}
