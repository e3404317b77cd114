package app.renlevo.android.model

/**
 * Pages through tracks with offset/count requests.
 *
 * - **Non-classic server** — hands the request straight to [searchTracks].
 * - **Classic server, first call** — probes [searchTracks]. If it returns
 *   tracks, search is used from then on.
 * - **Classic server, empty probe** — walks the albums: pages through
 *   [loadAlbumPage] until the batch pager reports the end, then loads the
 *   songs of album slices with [loadAlbumSongs] into an internal buffer the
 *   requested windows are taken from.
 */
class TrackPager(
    /** Read on each fetch to decide whether the server is a classic one. */
    private val isClassicServer: () -> Boolean,
    /** offset/count search for tracks. */
    private val searchTracks: suspend (offset: Int, count: Int, musicFolderIds: List<String>) -> List<Track>,
    /** Classic-server only. Returns a page of albums starting at offset. */
    private val loadAlbumPage: suspend (offset: Int, count: Int, musicFolderIds: List<String>) -> List<Album>,
    /** Classic-server only. Loads the songs of the given albums, one list
     *  per album. */
    private val loadAlbumSongs: suspend (albumIds: List<String>) -> List<List<Track>>,
    /** Page size used when listing albums. */
    private val albumPageSize: Int,
    /**
     * How many albums to load per round while filling the buffer once the
     * skip is past. Values below 1 are raised to 1.
     */
    albumFetchWidth: Int,
) {
    private val albumFetchWidth = albumFetchWidth.coerceAtLeast(1)

    /** Which branch [fetchTracks] is currently in. */
    private enum class FetchMode { SEARCH, WALK }

    private var mode: FetchMode? = null
    private var albumIds: List<String> = emptyList()

    /** Full album list cached across page turns, filled by the first walk. */
    private var cachedAlbums: List<Album>? = null
    private var albumIndex = 0

    private var skippedTracks = 0
    private val buffer = ArrayDeque<Track>()

    /**
     * Returns up to `count` tracks starting at `offset`. In walk mode a
     * backward jump restarts the walk over the cached albums, and a forward
     * jump skips whole albums where their song count allows it.
     */
    suspend fun fetchTracks(offset: Int, count: Int, musicFolderIds: List<String>): List<Track> {
        if (!isClassicServer()) {
            return searchTracks(offset, count, musicFolderIds)
        }
        // A fresh listing or a change of folders drops the mode and the cached albums, so the
        // server is probed again and the albums are reloaded for the new folders.
        if (offset == 0 || musicFolderIds != albumIds) {
            mode = null
            albumIds = musicFolderIds
            resetState(clearCache = true)
        }
        when (mode) {
            null -> {
                // At offset 0 the probe asks for the full page so it can be returned as is;
                // otherwise one track is enough to tell whether search returns anything.
                val probe = searchTracks(0, if (offset == 0) count else 1, albumIds)
                if (probe.isEmpty()) {
                    mode = FetchMode.WALK
                    return fillBuffer(offset, count)
                }
                mode = FetchMode.SEARCH
                // At offset 0 the probe already is the requested page;
                // otherwise fetch the requested page with search.
                return if (offset == 0) probe else searchTracks(offset, count, albumIds)
            }
            FetchMode.SEARCH -> return searchTracks(offset, count, albumIds)
            FetchMode.WALK -> return fillBuffer(offset, count)
        }
    }

    /**
     * Clear the walk position and buffer, and optionally the cached album
     * list.
     */
    private fun resetState(clearCache: Boolean) {
        if (clearCache) cachedAlbums = null
        albumIndex = 0
        skippedTracks = 0
        buffer.clear()
    }

    /**
     * Produce a window of up to [count] tracks starting at [offset], walking
     * albums and buffering the overshoot for the next call. A backward jump
     * (offset less than what was already skipped) restarts the walk.
     */
    private suspend fun fillBuffer(offset: Int, count: Int): List<Track> {
        val albums = fetchAlbums()

        // A backward jump restarts from the first album but keeps the cached album list.
        if (offset < skippedTracks) {
            resetState(clearCache = false)
        }

        // Skip past the tracks before the requested offset, dropping
        // buffered tracks first.
        while (skippedTracks < offset) {
            if (buffer.isNotEmpty()) {
                // Drop only as many buffered tracks as the offset needs; the rest are the start of
                // the window.
                val drop = minOf(buffer.size, offset - skippedTracks)
                repeat(drop) { buffer.removeFirst() }
                skippedTracks += drop
                continue
            }
            // An offset past the last album yields an empty page.
            if (albumIndex >= albums.size) return emptyList()
            // Skip a whole album only when its song count is known, positive
            // and stays within the offset; otherwise load it into the buffer.
            val songCount = albums[albumIndex].songCount
            // With 40 skipped and offset 100, a 50-song album is skipped (90). A following 20-song
            // album would reach 110, so it is loaded instead and 10 of its tracks are dropped from
            // the buffer.
            if (songCount != null && songCount > 0 && skippedTracks + songCount <= offset) {
                skippedTracks += songCount
                albumIndex++
            } else {
                // During the skip, one album at a time keeps the overshoot small.
                loadSongsForAlbums(albums, albumCount = 1)
            }
        }

        // Fill the buffer with [albumFetchWidth] albums per round until it
        // covers [count] tracks or the albums run out.
        while (buffer.size < count && albumIndex < albums.size) {
            loadSongsForAlbums(albums, albumFetchWidth)
        }

        val result = ArrayList<Track>(minOf(count, buffer.size))
        while (result.size < count && buffer.isNotEmpty()) {
            result.add(buffer.removeFirst())
        }
        // Returned tracks count as skipped, so a follow-up call at offset plus count needs no
        // skipping and continues from the buffer.
        skippedTracks += result.size
        return result
    }

    private suspend fun loadSongsForAlbums(albums: List<Album>, albumCount: Int) {
        // The last batch may hold fewer than albumCount albums.
        val end = minOf(albumIndex + albumCount, albums.size)
        val batch = albums.subList(albumIndex, end)
        val songs = loadAlbumSongs(batch.map { it.id })
        // Advance by the albums actually loaded, not by albumCount.
        albumIndex += batch.size
        songs.forEach { buffer.addAll(it) }
    }

    private suspend fun fetchAlbums(): List<Album> {
        cachedAlbums?.let { return it }
        val all = ArrayList<Album>()
        // Page through the albums; the batch pager drops duplicates by id
        // and reports when the end is reached.
        val pager = BatchPager(albumPageSize)
        var offset = 0
        while (true) {
            val batch = loadAlbumPage(offset, albumPageSize, albumIds)
            all += pager.dedupeBy(batch) { it.id }
            if (pager.isReachedEnd) break
            // Advance by the raw page size, not the deduped count, so the offset follows the
            // server's position.
            offset += batch.size
        }
        cachedAlbums = all
        return all
    }
}
