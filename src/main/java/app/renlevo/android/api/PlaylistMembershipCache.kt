package app.renlevo.android.api

/**
 * In-memory cache of server playlist membership: the first sync of a playlist
 * loads its members, later ones compare locally. Members added through this
 * cache are recorded in it, so repeated adds are deduplicated.
 */
class PlaylistMembershipCache(
    private val memberLoader: suspend (playlistId: String) -> List<String>,
    private val memberAdder: suspend (playlistId: String, songIds: List<String>) -> Unit,
) {

    private val cache = mutableMapOf<String, MutableList<String>>()

    /**
     * Pre-warms the cache with an already known [ids] membership list, avoiding
     * a server round-trip for that playlist.
     */
    fun cacheMembers(playlistId: String, ids: List<String>) {
        // Copies the list, so later changes to ids do not alter the cache.
        cache[playlistId] = ids.toMutableList()
    }

    /**
     * Synchronizes the playlist [playlistId]: adds the [songIds] not present yet
     * and records them in the cached membership. If the cache does not have the
     * playlist yet and the server load throws, the exception propagates to the
     * caller and nothing is added.
     */
    suspend fun syncMembers(playlistId: String, songIds: List<String>) {
        // Any cached list, even an empty one, skips the server load; a failed load caches nothing.
        val known = cache[playlistId] ?: memberLoader(playlistId).toMutableList().also {
            cache[playlistId] = it
        }
        // Example: known [a, b] and songIds [b, c] sends [c]. An absent id listed twice is sent
        // twice.
        val missing = songIds.filterNot { it in known }
        if (missing.isEmpty()) return
        memberAdder(playlistId, missing)
        // Recorded only after the adder returns, so a failed add leaves the cache unchanged and a
        // retry resends.
        known.addAll(missing)
    }

    companion object {
        /**
         * Queue backed by the server [api]: [SubsonicApi.fetchPlaylistDetails]
         * for membership and [SubsonicApi.addTracksToPlaylist] for appending.
         */
        fun forServer(api: SubsonicApi): PlaylistMembershipCache = PlaylistMembershipCache(
            memberLoader = { id -> api.fetchPlaylistDetails(id).tracks.map { it.id } },
            memberAdder = { id, ids -> api.addTracksToPlaylist(id, ids) },
        )
    }
}
