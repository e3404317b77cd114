package app.renlevo.desktop.tui

import app.renlevo.android.model.AlbumSortType

/**
 * The home categories.
 *
 * [toSortType] maps the categories that fetch a plain album list; the rest
 * have their own load path.
 */
enum class HomeCategory(val label: String) {
    RECENTLY_PLAYED("Recently Played"),
    RECENTLY_ADDED("Recently Added"),
    MOST_PLAYED("Most Played"),
    RANDOM("Random"),
    STARRED("Starred Albums"),
    ON_THIS_DAY("On This Day"),
    REPLAY("Replay"),
    DISCOVER("Discover"),
    YOUR_MIXES("Your Mixes"),
    BECAUSE("Because You Listened"),
    FROM_LASTFM("From Last.fm"),
    ;

    /** The album sort for an album-list category, or null when the category
     *  is not a plain album list. */
    fun toSortType(): AlbumSortType? = when (this) {
        RECENTLY_PLAYED -> AlbumSortType.RECENT
        RECENTLY_ADDED -> AlbumSortType.NEWEST
        MOST_PLAYED -> AlbumSortType.FREQUENT
        RANDOM -> AlbumSortType.RANDOM
        // ON_THIS_DAY through FROM_LASTFM fall to else and get null. A new album-list category
        // needs its own branch here.
        STARRED -> AlbumSortType.STARRED
        else -> null
    }
}
