package app.renlevo.desktop.scenes

/**
 * The grouping modes of the Downloads screen, each with its display title.
 */
enum class LibraryFilter(val title: String) {
    /**
     * Titles are display text only; changing one leaves the constant's name unchanged.
     */
    ALL("All"),
    BY_ALBUM("Albums"),
    BY_ARTIST("Artists"),
    BY_PLAYLIST("Playlists"),
}
