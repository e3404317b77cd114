package app.renlevo.android.model

/**
 * Filter segment shown above library/search results.
 */
enum class LibraryFilter {
    /**
     * ALL and PLAYLISTS are the only entries where isEntityKind is false.
     */
    ALL,
    SONGS,
    ALBUMS,
    ARTISTS,
    PLAYLISTS,
    ;

    /** True for SONGS, ALBUMS and ARTISTS. */
    val isEntityKind: Boolean
        get() = this == SONGS || this == ALBUMS || this == ARTISTS

    companion object
}
