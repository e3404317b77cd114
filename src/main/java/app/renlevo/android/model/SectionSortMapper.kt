package app.renlevo.android.model

/**
 * Maps every [HomeRow] to the [AlbumSort] used to load that section's albums.
 * Returns null for sections that aren't loaded by album sort. The exhaustive
 * `when` guarantees a new [HomeRow] entry must be classified here.
 */
object SectionSortMapper {
    /**
     * Each non-null AlbumSort is produced by exactly one row, so a sort maps back to a single
     * section.
     */
    fun mapToSort(section: HomeRow): AlbumSort? = when (section) {
        HomeRow.MOST_PLAYED -> AlbumSort.MOST_PLAYED
        HomeRow.RECENTLY_PLAYED -> AlbumSort.RECENTLY_PLAYED
        HomeRow.RECENTLY_ADDED -> AlbumSort.RECENTLY_ADDED
        HomeRow.RANDOM_PICKS -> AlbumSort.RANDOM
        // The FAVORITED row is backed by the STARRED sort; the two enums name it differently.
        HomeRow.FAVORITED -> AlbumSort.STARRED
        HomeRow.NEW_RELEASES -> AlbumSort.RELEASE_DATE
        // No album sort for these sections.
        HomeRow.YEAR_IN_REVIEW, HomeRow.HERO -> null
        HomeRow.FRESH_FINDS, HomeRow.FAVORITE_ARTISTS -> null
        HomeRow.QUICK_PLAY, HomeRow.PINNED_PLAYLISTS, HomeRow.CUSTOM_ROWS -> null
        HomeRow.BECAUSE_YOU_LISTENED -> null
        HomeRow.ON_THIS_DAY, HomeRow.RELEASED_ON_THIS_DAY -> null
        HomeRow.PLAYLISTS, HomeRow.NOW_PLAYING_ON_SERVER, HomeRow.RADIO_STATIONS -> null
        HomeRow.MADE_FOR_YOU, HomeRow.RENLEVO_MIXES, HomeRow.YOUR_MIXES -> null
        HomeRow.YOUR_LASTFM, HomeRow.YOUR_LISTENBRAINZ -> null
        HomeRow.PINNED -> null
    }
}
