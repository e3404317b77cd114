package app.renlevo.android.model

object AlbumFilter {
    // Keeps albums that resolve to a service or whose id is in the given set.
    fun excludeIds(albums: List<Album>, excludedIds: Set<String>?): List<Album> {
        // A null or empty id set returns the list unchanged.
        if (excludedIds.isNullOrEmpty()) return albums
        return albums.filter { album ->
            serviceOf(album) != null || excludedIds.contains(album.id)
        }
    }

    fun hasUnmatchedOnly(unfiltered: List<Album>, filtered: List<Album>): Boolean {
        val unfilteredUnmatched = unfiltered.any { album -> serviceOf(album) == null }
        val filteredUnmatched = filtered.any { album -> serviceOf(album) == null }
        // True when the input had albums without a service and filtering removed all of them.
        return unfilteredUnmatched && !filteredUnmatched
    }

    // Tries the cheaper id set first and only asks for the full set when all unmatched albums were dropped.
    suspend fun filterUnmatched(
        albums: List<Album>,
        provenance: Collection<String>,
        idsFor: suspend (Boolean) -> Set<String>?,
    ): List<Album> {
        if (provenance.isEmpty()) return albums
        // A null id set leaves the albums unfiltered. A null full set keeps the first filtered
        // result.
        val improvedIds = idsFor(false) ?: return albums
        val filtered = excludeIds(albums, improvedIds)
        return if (!hasUnmatchedOnly(albums, filtered)) {
            filtered
        } else {
            val fullIds = idsFor(true) ?: return filtered
            excludeIds(albums, fullIds)
        }
    }
}
