package app.renlevo.desktop.scenes

/**
 * The three source modes. [label] is the mode's title, [footer] its helper text.
 */
enum class PlaylistMode(val label: String, val footer: String) {
    MANUAL(
        "By hand",
        "Tick playlists in the order they should appear.",
    ),
    /**
     * RULE and OWNER also pick up playlists made later; only MANUAL keeps a fixed ticked order.
     */
    RULE(
        "By name rule",
        "Every playlist whose name starts with this text, also the ones made later.",
    ),
    OWNER(
        "By owner",
        "Every playlist of this owner, also the ones made later.",
    ),
}
