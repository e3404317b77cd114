package app.renlevo.desktop.scenes

/** Top-level categories for browsing the library. */
internal enum class BrowseCategory(val title: String) {
    /**
     * Declaration order fixes ordinal and entries order; title is the shown label.
     */
    ALBUMS("Albums"), ARTISTS("Artists"), SONGS("Songs"), PLAYLISTS("Playlists"), DIRECTORIES("Directories"),
}
