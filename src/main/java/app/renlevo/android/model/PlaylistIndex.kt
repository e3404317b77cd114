package app.renlevo.android.model

/**
 * A join from playlist membership onto rows the caller already has.
 *
 * Each row's memberships are scanned once, up front; a playlist listed more
 * than once for the same row counts once.
 */
class PlaylistIndex<R>(rows: List<R>, playlistIds: (R) -> Collection<String>) {

    /**
     * Memberships are read once, here, so later changes to a row's playlists are not reflected.
     */
    private val rowsByPlaylist: Map<String, List<R>> = buildMap<String, MutableList<R>> {
        for (row in rows) {
            // The set makes a row count once per playlist. Rows are added in input order, which
            // keeps each list in original order.
            for (playlistId in playlistIds(row).toHashSet()) {
                getOrPut(playlistId) { mutableListOf() }.add(row)
            }
        }
    }

    /**
     * The rows whose memberships include [playlistId], in their original
     * order; empty for an unknown playlist.
     */
    fun rowsFor(playlistId: String): List<R> = rowsByPlaylist[playlistId].orEmpty()
}
