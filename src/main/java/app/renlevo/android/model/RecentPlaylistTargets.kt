package app.renlevo.android.model

/**
 * Recently used playlist targets per profile and mode, most recent first.
 *
 * Pure logic over injected storage, so it can be tested without Android.
 */
class RecentPlaylistTargets(
    private val reader: (String) -> String?,
    private val writer: (String, String) -> Unit,
) {
    /**
     * The recorded target IDs for a profile and a mode, most recent first.
     *
     * IDs only: callers resolve them against a playlist catalogue and must
     * accept that the result may be shorter.
     */
    fun loadTargets(profileKey: String, mode: String): List<String> =
        reader(buildKey(profileKey, mode))
            .orEmpty()
            .lines()
            .filter { it.isNotEmpty() }

    /**
     * Record [playlistId] as the profile's most recent [mode] target.
     *
     * Empty IDs are ignored.
     */
    fun saveTarget(playlistId: String, profileKey: String, mode: String) {
        // Returning here matters: an empty ID would take the first slot and push out the oldest
        // real target, and then loadTargets would filter it away, leaving fewer than MaxTargets.
        if (playlistId.isEmpty()) return
        // IDs are stored one per line, so an ID containing a line break reads back as separate
        // IDs.
        writer(
            buildKey(profileKey, mode),
            promoteTarget(loadTargets(profileKey, mode), playlistId)
                .joinToString(separator = "\n"),
        )
    }

    companion object {
        /** How many targets are remembered. */
        const val MaxTargets = 3

        /**
         * Keys are case-insensitive: buildKey("Home", "Move") gives KeyPrefix + "home|move", the
         * same as ("home", "MOVE").
         */
        private const val KeyPrefix = "app.renlevo.recentPlaylistTargets."

        /** The storage key for a profile and a mode, both lowercased. */
        fun buildKey(profileKey: String, mode: String): String =
            KeyPrefix + profileKey.lowercase() + "|" + mode.lowercase()

        /**
         * Put [playlistId] first, drop earlier occurrences of it, and cap at
         * [MaxTargets]. Dropping duplicates keeps re-adding to the same
         * playlist from filling the list with copies of itself.
         */
        fun promoteTarget(existing: List<String>, playlistId: String): List<String> =
            (listOf(playlistId) + existing.filter { it != playlistId }).take(MaxTargets)

        /**
         * The playlists of [catalogue] that [ids] resolve to, in [ids] order.
         * IDs without a matching playlist are skipped; for duplicate IDs in
         * the catalogue the first playlist wins.
         */
        fun resolvePlaylists(
            ids: List<String>,
            catalogue: List<Playlist>,
        ): List<Playlist> {
            val byId = LinkedHashMap<String, Playlist>()
            // putIfAbsent keeps the first playlist for a repeated ID.
            for (playlist in catalogue) byId.putIfAbsent(playlist.id, playlist)
            // Order follows ids, not the catalogue: ids [b, x, a] over a catalogue of a and b
            // gives [b, a], with x skipped.
            return ids.mapNotNull(byId::get)
        }
    }
}
