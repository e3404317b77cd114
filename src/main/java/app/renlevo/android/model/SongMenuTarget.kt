package app.renlevo.android.model

/**
 * Where the song menu is being shown; selects which declared menu supplies the default
 * action order.
 */
enum class SongMenuTarget {
    /**
     * Adding a target requires a matching branch in the exhaustive when of
     * SongMenuLayout.defaultOrder.
     */
    PHONE,
    DESKTOP,
}
