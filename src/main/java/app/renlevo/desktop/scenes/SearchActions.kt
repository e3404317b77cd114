package app.renlevo.desktop.scenes

/**
 * Captions and action set for the search scene's track selection mode,
 * kept free of Compose.
 */
internal object SearchActions {

    /**
     * This declaration order does not drive display order, which actionsFor fixes.
     */
    enum class ActionKind { SELECT_ALL, PLAY, QUEUE, PLAYLIST, RATE, DOWNLOAD, ROCKBOX, REMOVE }

    /**
     * help is null only for Select All, and every other action carries help text.
     */
    data class Action(
        val kind: ActionKind,
        val label: String,
        val enabled: Boolean,
        val help: String?
    )

    /** Selection caption: "Select tracks…" at 0, otherwise "N selected". */
    fun selectionLabel(count: Int): String =
        if (count == 0) "Select tracks…" else "$count selected"

    /** Select-mode toggle caption: "Done" while selecting, "Select" otherwise. */
    fun toggleLabel(selectMode: Boolean): String = if (selectMode) "Done" else "Select"

    /**
     * The action set in display order. Play, Rate, Send to RockBox and Remove
     * are only listed when their flag is set; every action but Select All
     * needs at least one selected track to be enabled.
     */
    fun actionsFor(
        selected: Int,
        total: Int,
        showPlay: Boolean,
        showRockbox: Boolean,
        showRate: Boolean,
        showRemove: Boolean
    ): List<Action> = buildList {
        // Select All is disabled when there are no tracks or all are already selected, so 3 of 3
        // or 0 of 0 both give false.
        add(Action(ActionKind.SELECT_ALL, "Select All", total > 0 && selected != total, null))
        // Flagged actions are left out rather than disabled, so the list holds 4 to 8 entries.
        // Select All, Queue, Playlist and Download are always present.
        if (showPlay) add(
            Action(
                ActionKind.PLAY,
                "Play",
                selected > 0,
                "Play the selected tracks, then stop."
            )
        )
        add(
            Action(
                ActionKind.QUEUE,
                "Add to Queue",
                selected > 0,
                "Append selected tracks to the player queue."
            )
        )
        add(
            Action(
                ActionKind.PLAYLIST,
                "Playlist",
                selected > 0,
                "Add selected tracks to a playlist."
            )
        )
        if (showRate) add(
            Action(
                ActionKind.RATE,
                "Rate",
                selected > 0,
                "Rate the selected tracks."
            )
        )
        add(
            Action(
                ActionKind.DOWNLOAD,
                "Download",
                selected > 0,
                "Download selected tracks for offline playback."
            )
        )
        if (showRockbox) add(
            Action(
                ActionKind.ROCKBOX,
                "Send to RockBox",
                selected > 0,
                "Send selected tracks to the connected RockBox player."
            )
        )
        if (showRemove) add(
            Action(
                ActionKind.REMOVE,
                "Remove",
                selected > 0,
                "Remove the selected tracks from this playlist."
            )
        )
    }

    /** Adds [item] to [set], or removes it if it is already there. */
    fun <K> toggle(set: Set<K>, item: K): Set<K> =
        if (item in set) set - item else set + item
}
