package app.renlevo.desktop.scenes

/**
 * The Home data shelves with their header titles.
 */
enum class ShelfKind(val displayTitle: String) {
    /**
     * These titles appear only when a HomeShelf has no custom title.
     */
    MOST_PLAYED("Most Played"),
    RECENTLY_PLAYED("Recently Played"),
    RECENTLY_ADDED("Recently Added"),
    RANDOM_PICKS("Random Picks"),
    FAVORITED("Favorited"),
}
