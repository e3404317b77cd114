package app.renlevo.desktop.scenes

/** Actions a command-palette entry can perform. */
enum class PaletteAction {
    PLAY_PAUSE, NEXT, PREVIOUS, STOP,
    VOLUME_UP, VOLUME_DOWN, SEEK_FORWARD, SEEK_BACKWARD,
    TOGGLE_SHUFFLE, CYCLE_REPEAT, TOGGLE_AUTOMIX, TOGGLE_MINI_PLAYER,
    REFRESH, BIGGER_TEXT, SMALLER_TEXT, ACTUAL_SIZE, BACK, LOVE,
    // Each sets an explicit star rating.
    RATE_1, RATE_2, RATE_3, RATE_4, RATE_5, RATE_NONE;

    /** The stars this action sets, or null when it is not a rating action. */
    val rating: Int?
        get() = when (this) {
            RATE_1 -> 1
            RATE_2 -> 2
            RATE_3 -> 3
            RATE_4 -> 4
            RATE_5 -> 5
            // Clearing yields 0, not null, so callers can tell "remove rating" apart from actions
            // that are not ratings.
            RATE_NONE -> 0
            else -> null
        }
}
