package app.renlevo.android.model

/**
 * Drops tracks that belong to the given album, matched either by album id or by the trimmed,
 * case-insensitive album name.
 */
object SameAlbumFilter {
    fun filterTracks(list: List<Track>, albumId: String?, albumName: String?): List<Track> {
        // Blank or whitespace-only names become null, so they never match tracks whose album is
        // empty.
        val nameNorm = albumName?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        return list.filter { t ->
            if (albumId != null && t.albumId == albumId) return@filter false
            val alb = t.album?.trim()?.lowercase()
            if (nameNorm != null && alb == nameNorm) return@filter false
            true
        }
    }
}
