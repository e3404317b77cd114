package app.renlevo.desktop.system.sni

import app.renlevo.android.model.PlayPauseState as PlaybackState

/**
 * The desktop tray menu model: which rows exist for a given (track, play
 * state), what labels/tooltip to show, and what a click on each row does.
 * Free of D-Bus and drawing code, so it can be unit-tested on the JVM.
 *
 *  * a disabled now-playing row (or nothing when there's no track),
 *  * Previous / Play-Pause / Next as separate, directly clickable rows,
 *  * Open + Quit.
 *
 * [rows] builds the rows with the stable [TrayRowId]s the D-Bus menu tree
 * needs; [perform] routes a click back to the right [TrayActions] callback.
 */
internal object TrayMenu {

    /**
     * Builds the menu rows. [trackLine] is the pre-formatted now-playing line
     * (see [trackLine]), or null to omit the info row entirely. [isPlaying]
     * selects the Play/Pause row's label ("Pause" while playing, "Play"
     * otherwise).
     */
    fun rows(trackLine: String?, isPlaying: Boolean): List<TrayRow> = buildList {
        // The now-playing row and its separator are added together or not at all, so the menu
        // never opens with a separator.
        if (trackLine != null) {
            // Disabled, so perform() returns false for it and a click on the track line fires
            // nothing.
            add(TrayRow.Item(id = TrayRowId.TRACK, label = trackLine, enabled = false))
            add(TrayRow.Separator(id = TrayRowId.TRACK_SEPARATOR))
        }
        add(TrayRow.Item(id = TrayRowId.PREVIOUS, label = "Previous"))
        // Only the label tracks the play state; the id stays PLAY_PAUSE, so a click reaches
        // playPause() whichever label is shown.
        add(TrayRow.Item(id = TrayRowId.PLAY_PAUSE, label = if (isPlaying) "Pause" else "Play"))
        add(TrayRow.Item(id = TrayRowId.NEXT, label = "Next"))
        add(TrayRow.Separator(id = TrayRowId.TRANSPORT_SEPARATOR))
        add(TrayRow.Item(id = TrayRowId.OPEN, label = "Open RenleVo"))
        add(TrayRow.Item(id = TrayRowId.QUIT, label = "Quit"))
    }

    /**
     * Row label for the now-playing track line: "title - artist", or just
     * [title] when [artist] is null.
     */
    fun trackLine(title: String, artist: String?): String =
        title + (artist?.let { " - $it" } ?: "")

    /** Tooltip text for a playback state and track display name. */
    fun tooltip(state: PlaybackState, displayName: String?): String = when (state) {
        PlaybackState.IDLE -> "RenleVo"
        PlaybackState.PLAYING -> "RenleVo: $displayName"
        PlaybackState.PAUSED -> "RenleVo: $displayName (paused)"
    }

    /**
     * Routes a clicked row to [actions]. Returns true if [rows] actually
     * contains an enabled item with that [id] and its callback fired —
     * informational/disabled rows and missing ids are a no-op.
     */
    fun perform(id: TrayRowId, rows: List<TrayRow>, actions: TrayActions): Boolean {
        // The id is looked up in the rows currently shown, so an id absent from them (e.g. STOP in
        // the music menu) fires nothing. A separator with that id fails the cast and also returns
        // false.
        val item = rows.firstOrNull { it.id == id } as? TrayRow.Item ?: return false
        if (!item.enabled) return false
        // Exhaustive over TrayRowId, so a new entry must be handled here before this compiles.
        when (id) {
            TrayRowId.PREVIOUS -> actions.previous()
            TrayRowId.PLAY_PAUSE -> actions.playPause()
            TrayRowId.NEXT -> actions.next()
            TrayRowId.OPEN -> actions.openWindow()
            TrayRowId.QUIT -> actions.quit()
            TrayRowId.STOP -> actions.stop()

            // Informational and separator rows have no action.
            TrayRowId.TRACK,
            TrayRowId.TRACK_SEPARATOR,
            TrayRowId.TRANSPORT_SEPARATOR,
            TrayRowId.RADIO_DETAIL,
            TrayRowId.RADIO_FOOTNOTE,
            -> return false
        }
        // Reached only after one callback has fired.
        return true
    }

    /** Fallback row label when a station has no title. */
    const val LIVE_BROADCAST = "Live broadcast"

    /**
     * Menu rows for the radio state. There is no Previous/Play-Pause/Next
     * transport section; the top section shows:
     *
     *  * row 1 - disabled: the station [title], or [LIVE_BROADCAST] when null
     *  * row 2 - disabled: [subtitle], omitted when null or blank
     *  * row 3 - disabled: [footnote], omitted when null or blank
     *
     * followed by a single Stop row and then the standard Open and Quit rows.
     *
     * Row layout:
     *   [TRACK]          row 1: station title
     *   [RADIO_DETAIL]   row 2: subtitle
     *   [RADIO_FOOTNOTE] row 3: footnote
     *   --- <-- separator (reuses TRACK_SEPARATOR)
     *   [STOP]     "Stop"
     *   --- <-- separator (TRANSPORT_SEPARATOR)
     *   [OPEN] Open RenleVo
     *   [QUIT] Quit
     */
    fun radioRows(title: String?, subtitle: String?, footnote: String?): List<TrayRow> = buildList {
        // Row 1 - station title (disabled).
        add(TrayRow.Item(id = TrayRowId.TRACK, label = title ?: LIVE_BROADCAST, enabled = false))
        // Row 2 - subtitle (optional; omit when absent/blank).
        if (!subtitle.isNullOrBlank()) {
            add(TrayRow.Item(id = TrayRowId.RADIO_DETAIL, label = subtitle, enabled = false))
        }
        // Row 3 - footnote (optional; omit when absent/blank).
        if (!footnote.isNullOrBlank()) {
            add(TrayRow.Item(id = TrayRowId.RADIO_FOOTNOTE, label = footnote, enabled = false))
        }
        // Single Stop row instead of Prev/Play/Next.
        add(TrayRow.Separator(id = TrayRowId.TRACK_SEPARATOR))
        // Stop is the only transport row in radio mode; perform() ignores PREVIOUS, PLAY_PAUSE and
        // NEXT here because they are not in these rows.
        add(TrayRow.Item(id = TrayRowId.STOP, label = "Stop", enabled = true))
        add(TrayRow.Separator(id = TrayRowId.TRANSPORT_SEPARATOR))
        add(TrayRow.Item(id = TrayRowId.OPEN, label = "Open RenleVo"))
        add(TrayRow.Item(id = TrayRowId.QUIT, label = "Quit"))
    }
}
