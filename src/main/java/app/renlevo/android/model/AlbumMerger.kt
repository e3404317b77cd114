package app.renlevo.android.model

/**
 * Folds per-album track lookups into one playable "All songs" set.
 *
 * Kept free of any Android type.
 */
object AlbumMerger {

    /**
     * The loaded list, or the cached one if the load came back empty.
     */
    fun firstNonEmpty(load: List<Track>, cached: List<Track>): List<Track> =
        if (load.isEmpty()) cached else load

    /** @param collapsedIds ids of albums dropped as duplicates */
    data class Records(val kept: List<Album>, val collapsedIds: List<String>)

    /**
     * Keeps the first album per id and, for albums with a non-blank name,
     * the first album per album key; the others are reported as collapsed.
     */
    fun dedupeAlbums(albums: List<Album>): Records {
        val seenIds = HashSet<String>()
        val seenKeys = HashSet<String>()
        val kept = ArrayList<Album>(albums.size)
        val collapsed = ArrayList<String>()
        for (album in albums) {
            // A repeated id is collapsed before its key is checked, so only the first album per id
            // reaches the key check.
            if (!seenIds.add(album.id)) { collapsed += album.id; continue }
            // Albums with blank names are never collapsed by key, so unnamed albums with distinct
            // ids are all kept.
            if (album.name.isNotBlank() && !seenKeys.add(ArtistCatalogHelper.albumKey(album))) {
                collapsed += album.id
                continue
            }
            kept += album
        }
        return Records(kept, collapsed)
    }

    data class Result(
        val tracks: List<Track>,
        /** albums whose tracks could not be fetched */
        val failedAlbumIds: List<String> = emptyList(),
        val collapsedAlbumIds: List<String> = emptyList(),
    )

    /**
     * Same track id twice is one song.
     *
     * Album order and order within an album are kept; first occurrence wins.
     */
    fun mergeTracksByAlbum(
        albums: List<Album>,
        /** passed through to the result unchanged */
        collapsedAlbumIds: List<String>,
        /** parallel to [albums]; null = fetch failed */
        albumTracks: List<List<Track>?>,
    ): Result {
        /**
         * Album i is paired with answer i. A length mismatch throws IllegalArgumentException.
         */
        require(albums.size == albumTracks.size) { "one answer per kept album" }
        val merged = ArrayList<Track>()
        val failed = ArrayList<String>()
        for (i in albums.indices) {
            val tracks = albumTracks[i]
            // Only null counts as failed. An empty list is a successful fetch that adds no tracks.
            if (tracks == null) failed += albums[i].id else merged += tracks
        }
        val seenTracks = HashSet<String>()
        /**
         * add is false for a repeat, so the first occurrence wins: [t1, t2] then [t2, t3] merge to
         * [t1, t2, t3].
         */
        val deduped = merged.filter { seenTracks.add(it.id) }
        return Result(deduped, failed, collapsedAlbumIds)
    }
}
