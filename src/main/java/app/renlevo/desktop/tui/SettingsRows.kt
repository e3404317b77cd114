package app.renlevo.desktop.tui

/**
 * Builds the rows of the Settings screen and of its theme picker.
 */
object SettingsRows {

    /**
     * Everything the Settings page lists, gathered by the caller.
     */
    data class Facts(
        val theme: TuiPalette,
        val depth: Theme.ColorMode,
        val trackPosition: Boolean,
        val qualityBadge: Boolean,
        val listenerCounts: Boolean,
        /** The server address, or null when not paired. */
        val serverUrl: String?,
        /** The signed-in user, or null when unknown. */
        val username: String?,
        /**
         * Whether setup is still to be finished, which offers "Finish setup" in place
         * of "Run Setup Again".
         */
        val setupOffered: Boolean,
        /** The Offline Mode setting: only downloaded music lists and plays. */
        val offlineMode: Boolean = false,
    )

    /**
     * Rows come out in display order; headings are plain rows flagged isHeading, placed before
     * their section.
     */
    fun buildRows(facts: Facts): List<TuiRow> = buildList {
        add(TuiRow("Appearance", isHeading = true))
        add(
            TuiRow(
                primary = "Theme",
                secondary = "${facts.theme.name} · ${facts.theme.modeLabel}",
                trailing = "change",
                subject = Action.OfView(Destination.ThemePicker),
            )
        )
        /**
         * No subject, so this row carries the default NoneAction.
         */
        add(
            TuiRow(
                primary = "Colours",
                secondary = "what this terminal can show (--colors= to force)",
                trailing = depthLabel(facts.depth),
            )
        )

        add(TuiRow("Now Playing", isHeading = true))
        add(toggleRow(InfoField.TRACK_POSITION, facts.trackPosition))
        add(toggleRow(InfoField.QUALITY_BADGE, facts.qualityBadge))
        add(toggleRow(InfoField.LISTENER_COUNTS, facts.listenerCounts))

        add(TuiRow("Server", isHeading = true))
        /**
         * A null address or user shows placeholder text rather than a blank cell.
         */
        add(TuiRow("Address", trailing = facts.serverUrl ?: "not paired"))
        add(TuiRow("Signed in as", trailing = facts.username ?: "unknown"))
        add(TuiRow("Offline Mode", secondary = "only downloaded music (--offline-mode on|off)", trailing = if (facts.offlineMode) "on" else "off"))

        add(TuiRow("About", isHeading = true))
        /**
         * Both branches run the same RunSetupAction; only the wording changes with setupOffered.
         */
        if (facts.setupOffered) {
            add(
                TuiRow(
                    primary = "Finish setup",
                    secondary = "Setup is waiting: scrobbling, playback quality, lyrics and the look.",
                    trailing = "open",
                    subject = Action.RunSetup,
                )
            )
        } else {
            add(
                TuiRow(
                    primary = "Run Setup Again",
                    secondary = "Walk through the setup screens again.",
                    trailing = "open",
                    subject = Action.RunSetup,
                )
            )
        }
    }

    /** A toggle row showing whether [field] is on or off. */
    private fun toggleRow(field: InfoField, enabled: Boolean) = TuiRow(
        primary = field.label,
        secondary = field.detail,
        trailing = if (enabled) "on" else "off",
        subject = Action.Toggle(field),
    )

    /**
     * The depth in words, for the Colours row.
     */
    fun depthLabel(c: Theme.ColorMode): String = when (c) {
        Theme.ColorMode.TRUE_COLOR -> "true colour"
        Theme.ColorMode.INDEXED_256 -> "256 colours"
        Theme.ColorMode.ANSI_16 -> "16 colours"
        Theme.ColorMode.MONO -> "monochrome"
    }

    /**
     * The theme picker's rows, one per palette, with [mark] on the current one.
     */
    fun themeRows(current: TuiPalette, mark: String = "✓"): List<TuiRow> =
        TuiPalette.all.map { palette ->
            TuiRow(
                primary = palette.name,
                secondary = when {
                    // Checked before the default test, so a terminal palette always gets this
                    // text; others print the accent as six zero-padded hex digits, 0x1E90FF giving
                    // "#1E90FF".
                    palette.isTerminal -> "your terminal's colours, whatever theme it wears"
                    // Compared by identity, so only the default instance itself matches, not an
                    // equal copy.
                    palette === TuiPalette.Default -> "our accent on your terminal's ground"
                    else -> "${palette.modeLabel} · accent #%06X".format(palette.accent)
                },
                trailing = if (palette.id == current.id) mark else null,
                subject = Action.OfTheme(palette),
            )
        }
}
