package app.renlevo.android.model

/**
 * Walks the full library page by page, for features that have to look at
 * every album at once, such as the record-label browser.
 */
object LibraryWalker {

    /**
     * True if [album]'s label set (trimmed, case-insensitive) includes
     * [label]. A blank target label matches nothing.
     */
    fun hasMatchingLabel(album: Album, label: String): Boolean {
        val target = label.trim()
        // A blank or all-whitespace target returns here; without it an empty target would match
        // every label that trims to empty.
        if (target.isEmpty()) return false
        // Inside the lambda `label` is each album label, shadowing the parameter; the parameter is
        // only reached through `target`.
        return album.recordLabels.any { label -> label.trim().equals(target, ignoreCase = true) }
    }

    /** Filters [albums] to those whose labels include [label], deduping by id. */
    fun filterByLabel(albums: List<Album>, label: String): List<Album> {
        val seen = HashSet<String>()
        // The match is tested before `seen.add`, so only matching albums claim an id, and a
        // repeated id keeps only its first occurrence.
        return albums.filter { hasMatchingLabel(it, label) && seen.add(it.id) }
    }

    /**
     * Whether to keep fetching the next page after [pageLen] results were
     * returned with the walk at [offset]: only when the page was full (a short
     * page means end of library) and the offset is under the safety cap.
     */
    fun isWithinWalkLimit(pageLen: Int, offset: Int, pageSize: Int): Boolean =
        pageLen >= pageSize && offset < 20_000

    /**
     * What walking the library produced, and whether the walk stopped on a
     * full page rather than at the library's end.
     */
    data class LibraryWalk(val albums: List<Album>, val capped: Boolean)

    /**
     * Walks the whole library page by page through [fetchPage], deduping by
     * album id. [fetchPage] takes an `(offset, size)` window and returns up to
     * `size` albums. The walk stops once a page comes up short of [pageSize],
     * the offset cap of [isWithinWalkLimit] is reached, or a non-empty page
     * adds no new album.
     */
    suspend fun walkLibrary(
        pageSize: Int = 500,
        fetchPage: suspend (offset: Int, size: Int) -> List<Album>
    ): LibraryWalk {
        val albums = ArrayList<Album>()
        val seen = HashSet<String>()
        var offset = 0
        while (true) {
            val page = fetchPage(offset, pageSize)
            // `seen.add` is true only for an unseen id, so the album is appended once, in
            // first-seen order, and `added` counts just the new ones.
            val added = page.count { album -> seen.add(album.id).also { if (it) albums.add(album) } }
            // Advances by what the page returned, duplicates included, so a page of repeats still
            // moves the window.
            offset += page.size
            // The no-new-album check ends a walk whose source keeps returning the same non-empty
            // page, which would otherwise loop forever.
            if (!isWithinWalkLimit(page.size, offset, pageSize) || (page.isNotEmpty() && added == 0)) {
                // A full last page means the walk may have stopped early. With pageSize 500, forty
                // full pages bring offset to 20,000, and the walk ends with capped = true.
                return LibraryWalk(albums, capped = page.size >= pageSize)
            }
        }
    }
}
