/*
 * Assembles the command palette as one ordered list of CommandEntry rows. Navigation destinations
 * come first, then playback, rating, AutoMix, view and text-size commands, with Settings last.
 * Each row pairs a title and an optional shortcut label with an Action: Go for navigation, Run for
 * a PaletteAction, or SetAutoMixSeed. Shortcut labels come from ShortcutBindings or
 * ShortcutCatalog, with fixed default strings where the code supplies them. The caller's flags
 * decide which rows are enabled, and its AutoMix arguments shape the AutoMix rows.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.TempoCalculator
import app.renlevo.android.model.SimilarSourceMode
import app.renlevo.desktop.NavDestination
import app.renlevo.desktop.ShortcutBindings
import app.renlevo.desktop.ShortcutCatalog

internal object CommandBuilder {
    /**
     * The list order is the display order of the first rows. Only sections that are also keys in
     * shortcutsBySection get a shortcut.
     */
    private val mainSections = listOf(
        NavDestination.HOME, NavDestination.SEARCH, NavDestination.ARTISTS, NavDestination.ALBUMS,
        NavDestination.SONGS, NavDestination.FAVORITES, NavDestination.RECENTLY_ADDED,
        NavDestination.RECENTLY_PLAYED, NavDestination.RECENTLY_RELEASED, NavDestination.YEARS,
        NavDestination.GENRES, NavDestination.RECORD_LABELS, NavDestination.PLAYLISTS,
        NavDestination.SAVED_QUEUES, NavDestination.RADIOS, NavDestination.DIRECTORIES,
        NavDestination.DOWNLOADS, NavDestination.NOW_PLAYING
    )
    /**
     * Default chords for the navigation rows. For example, ALBUMS shows Ctrl+3, while YEARS is
     * absent from the map and shows no shortcut.
     */
    private val shortcutsBySection = mapOf(
        NavDestination.HOME to "Ctrl+1",
        NavDestination.SEARCH to "Ctrl+F",
        NavDestination.ARTISTS to "Ctrl+2",
        NavDestination.ALBUMS to "Ctrl+3",
        NavDestination.SONGS to "Ctrl+4",
        NavDestination.FAVORITES to "Ctrl+5"
    )
    /**
     * These rows follow the main sections and never carry a shortcut.
     */
    private val secondarySections = listOf(NavDestination.COMPOSERS, NavDestination.LISTENING_STATS)

    /**
     * The full palette, in display order.
     */
    fun buildCommands(
        autoMixSource: String?,
        backEnabled: Boolean,
        favoriteEnabled: Boolean,
        stopEnabled: Boolean,
        bitrate: Int,
        sourcePreference: SimilarSourceMode?,
        seekEnabled: Boolean
    ): List<CommandEntry> = buildList {
        mainSections.forEach { section ->
            val baseShortcut = shortcutsBySection[section]
            // When a section has a default chord, labels[section] gives the key passed to
            // ShortcutBindings.shortcutLabel. A null from either lookup falls back to the default
            // chord.
            val shortcut = if (baseShortcut != null) {
                val label = labels[section]
                if (label != null) {
                    ShortcutBindings.shortcutLabel(label, baseShortcut) ?: baseShortcut
                } else {
                    baseShortcut
                }
            } else null
            add(
                CommandEntry(
                    title = section.label,
                    shortcut = shortcut,
                    target = Action.Go(section),
                )
            )
        }
        secondarySections.forEach { section ->
            add(
                CommandEntry(
                    title = section.label,
                    shortcut = null,
                    target = Action.Go(section),
                )
            )
        }
        // Back follows backEnabled. The next three rows rely on CommandEntry's default of enabled.
        add(CommandEntry("Back", ShortcutBindings.shortcutLabel("back", "Alt+Left"), Action.Run(PaletteAction.BACK), backEnabled))
        add(CommandEntry("Play / Pause", "Ctrl+P", Action.Run(PaletteAction.PLAY_PAUSE)))
        add(CommandEntry("Next", "Ctrl+Right", Action.Run(PaletteAction.NEXT)))
        add(CommandEntry("Previous", "Ctrl+Left", Action.Run(PaletteAction.PREVIOUS)))
        add(
            CommandEntry(
                "Stop",
                ShortcutCatalog.chordForLabel("Stop"),
                Action.Run(PaletteAction.STOP),
                stopEnabled,
            )
        )
        // Both volume rows are always enabled, and each looks up its chord by its own title.
        listOf("Volume Up" to PaletteAction.VOLUME_UP, "Volume Down" to PaletteAction.VOLUME_DOWN)
            .forEach { (title, action) ->
                add(CommandEntry(title, ShortcutCatalog.chordForLabel(title), Action.Run(action), true))
            }
        // The seek rows use the catalog's labels both as the title and as the chord key, and both
        // rows follow seekEnabled.
        add(
            CommandEntry(
                ShortcutCatalog.forwardLabel,
                ShortcutCatalog.chordForLabel(ShortcutCatalog.forwardLabel),
                Action.Run(PaletteAction.SEEK_FORWARD),
                seekEnabled
            )
        )
        add(
            CommandEntry(
                ShortcutCatalog.backLabel,
                ShortcutCatalog.chordForLabel(ShortcutCatalog.backLabel),
                Action.Run(PaletteAction.SEEK_BACKWARD),
                seekEnabled
            )
        )
        add(CommandEntry("Toggle Shuffle", ShortcutBindings.shortcutLabel("shuffle", "Ctrl+Shift+S"), Action.Run(PaletteAction.TOGGLE_SHUFFLE)))
        // The chord is looked up under a longer description, not the row title. In the rating rows
        // that follow, every action has a non-null rating, and Remove Rating passes 0.
        add(CommandEntry("Favorite", ShortcutCatalog.chordForLabel("Favorite the playing track"), Action.Run(PaletteAction.LOVE), favoriteEnabled))
        // Ratings are enabled together with Favorite.
        listOf(
            PaletteAction.RATE_1 to "Rate 1 Stars",
            PaletteAction.RATE_2 to "Rate 2 Stars",
            PaletteAction.RATE_3 to "Rate 3 Stars",
            PaletteAction.RATE_4 to "Rate 4 Stars",
            PaletteAction.RATE_5 to "Rate 5 Stars",
            PaletteAction.RATE_NONE to "Remove Rating",
        ).forEach { (action, label) ->
            add(CommandEntry(label, shortcutLabel(action.rating ?: 0), Action.Run(action), favoriteEnabled))
        }
        add(CommandEntry("Cycle Repeat Mode", ShortcutBindings.shortcutLabel("repeat", "Ctrl+Shift+R"), Action.Run(PaletteAction.CYCLE_REPEAT)))
        // The title comes from autoMixToggleLabel. For example, the source "Jazz" gives "Toggle
        // AutoMix · Jazz", and a null or blank source gives plain "Toggle AutoMix".
        add(CommandEntry(autoMixToggleLabel(autoMixSource), ShortcutBindings.shortcutLabel("automix", "Ctrl+Shift+A"), Action.Run(PaletteAction.TOGGLE_AUTOMIX)))
        // One row per AutoMix seed source, the current one marked.
        if (sourcePreference != null) {
            // A null sourcePreference adds no seed rows at all. The seed rows follow enum order
            // and keep the default enabled value.
            SimilarSourceMode.entries.forEach { mode ->
                add(
                    CommandEntry(
                        title = "AutoMix seeds from: ${seedSourceLabel(mode)}",
                        shortcut = if (mode == sourcePreference) "✓" else null,
                        target = Action.SetAutoMixSeed(mode),
                    )
                )
            }
        }
        add(
            CommandEntry(
                "Toggle Mini Player",
                ShortcutBindings.shortcutLabel("miniplayer", "Ctrl+Shift+M"),
                Action.Run(PaletteAction.TOGGLE_MINI_PLAYER)
            )
        )
        add(CommandEntry("Refresh", "Ctrl+R", Action.Run(PaletteAction.REFRESH)))
        // The three text-size rows take their enabled state from TempoCalculator checks on the
        // bitrate argument.
        add(
            CommandEntry(
                "Bigger Text",
                ShortcutBindings.shortcutLabel("textBigger", "Ctrl+="),
                Action.Run(PaletteAction.BIGGER_TEXT),
                TempoCalculator.hasHigherBitrate(bitrate),
            )
        )
        add(
            CommandEntry(
                "Smaller Text",
                ShortcutBindings.shortcutLabel("textSmaller", "Ctrl+-"),
                Action.Run(PaletteAction.SMALLER_TEXT),
                TempoCalculator.hasLowerBitrate(bitrate),
            )
        )
        add(
            CommandEntry(
                "Actual Size",
                ShortcutBindings.shortcutLabel("textActualSize", "Ctrl+0"),
                Action.Run(PaletteAction.ACTUAL_SIZE),
                TempoCalculator.isCustomBitrate(bitrate),
            )
        )
        // Settings is always the final row.
        add(CommandEntry(NavDestination.SETTINGS.label, "Ctrl+,", Action.Go(NavDestination.SETTINGS)))
    }

    /** Label for the AutoMix toggle, suffixed with the current source when one is set. */
    fun autoMixToggleLabel(source: String?): String =
        if (source.isNullOrBlank()) "Toggle AutoMix" else "Toggle AutoMix · $source"
}
