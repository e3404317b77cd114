/*
 * Lists the home screen sections; SectionSortMapper's exhaustive `when` must classify each one,
 * giving six of them an album sort and the rest null.
 */
package app.renlevo.android.model

/**
 * Home screen sections.
 */
enum class HomeRow {
    YEAR_IN_REVIEW,
    HERO,
    QUICK_PLAY,
    PINNED_PLAYLISTS,
    CUSTOM_ROWS,
    PLAYLISTS,
    NOW_PLAYING_ON_SERVER,
    RADIO_STATIONS,
    MADE_FOR_YOU,
    RENLEVO_MIXES,
    PINNED,
    YOUR_LASTFM,
    YOUR_MIXES,
    YOUR_LISTENBRAINZ,
    ON_THIS_DAY,
    RELEASED_ON_THIS_DAY,
    BECAUSE_YOU_LISTENED,
    MOST_PLAYED,
    RECENTLY_PLAYED,
    RECENTLY_ADDED,
    NEW_RELEASES,
    FRESH_FINDS,
    RANDOM_PICKS,
    FAVORITE_ARTISTS,
    FAVORITED
}
