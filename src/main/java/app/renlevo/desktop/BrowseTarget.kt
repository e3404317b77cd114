package app.renlevo.desktop

/**
 * What a library row can open.
 */
internal sealed interface BrowseTarget {

    /** An album, by id. */
    data class Album(
        val id: String,
    ) : BrowseTarget

    /** An artist, by id. */
    data class Artist(
        val id: String,
    ) : BrowseTarget

    /** A list of tracks, by id. */
    data class Tracks(
        val ids: List<String>,
    ) : BrowseTarget

    /** A playlist, by id. */
    data class Playlist(
        val id: String,
    ) : BrowseTarget
}
