package app.renlevo.android.model

/**
 * Predicates and projections that hide streaming-service albums and tracks from library lists.
 *
 * Side-effect free and Android-framework-free so it runs in plain JUnit.
 */
object AlbumTrackFilter {

    fun isHiddenAlbum(album: Album): Boolean = serviceOf(album) != null

    /**
     * A track is hidden when either the track itself or its albumId maps to a streaming service.
     */
    fun isHiddenTrack(track: Track): Boolean =
        serviceOf(track) != null ||
            StreamingService.fromId(track.albumId) != null

    fun withoutHiddenAlbums(albums: List<Album>): List<Album> = albums.filterNot(::isHiddenAlbum)

    fun withoutHiddenTracks(tracks: List<Track>): List<Track> = tracks.filterNot(::isHiddenTrack)

    /**
     * A fetched page in the shape the filter acts on. [albumSections] carries the page's album
     * collections, [tracks] its tracks.
     */
    data class Page(val albumSections: List<List<Album>>, val tracks: List<Track>) {
        /** True when the page holds both hidden and visible rows (see [containsHiddenContent]). */
        fun hasHiddenContent(): Boolean =
            containsHiddenContent(albumSections.flatten(), tracks)

        /** Whether hiding ([hideStreaming] true) removes some of this page's rows. */
        fun hidesContent(hideStreaming: Boolean): Boolean = hideStreaming && hasHiddenContent()

        /**
         * Applies the predicates to every collection on the page. Returns `this` untouched when
         * nothing would be removed, so a page made up only of hidden rows is never filtered to empty.
         */
        fun withHiddenFiltered(hideStreaming: Boolean): Page {
            // Hiding off, or a page that is all hidden or all visible, returns this page as is; a
            // page of only hidden albums stays whole.
            if (!hidesContent(hideStreaming)) return this
            // Each album section is filtered on its own, so a section may end up empty while it
            // stays in the list.
            return copy(
                albumSections = albumSections.map { withoutHiddenAlbums(it) },
                tracks = withoutHiddenTracks(tracks),
            )
        }
    }

    /**
     * True when at least one album or track is hidden and at least one album or track is visible,
     * i.e. filtering would change the result without emptying it.
     */
    fun containsHiddenContent(albums: List<Album>, tracks: List<Track>): Boolean =
        (albums.any(::isHiddenAlbum) || tracks.any(::isHiddenTrack)) &&
            (albums.any { !isHiddenAlbum(it) } || tracks.any { !isHiddenTrack(it) })
}
