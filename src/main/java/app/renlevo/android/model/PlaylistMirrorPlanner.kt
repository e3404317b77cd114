/*
 * Computes a reconciliation plan from fresh playlist reads and a stored ownership map keyed by
 * track id. buildPlan rebuilds each track's set of mirroring playlist ids from complete reads
 * only, keeps older claims from playlists that were not read completely, and withholds every
 * deletion when any read is incomplete. The three helpers edit the ownership map between passes;
 * each returns a new map and leaves its input unchanged.
 */
package app.renlevo.android.model

object PlaylistMirrorPlanner {

    data class Ownership(
        val deliberate: Boolean = false,
        val mirroringPlaylistIds: Set<String> = emptySet(),
        val suppressed: Boolean = false,
    ) {
        val isClaimed: Boolean get() = deliberate || mirroringPlaylistIds.isNotEmpty()
    }

    data class MirroredPlaylist(
        val playlistId: String,
        val memberTrackIds: List<String> = emptyList(),
        val serverSongCount: Int? = null,
        val undecodableSongCount: Int = 0,
        val readFailed: Boolean = false,
    ) {
        /**
         * An empty member list counts as complete only when the server reported exactly zero
         * songs; a null count leaves it incomplete.
         */
        val isComplete: Boolean
            get() = !readFailed &&
                undecodableSongCount <= 0 &&
                if (memberTrackIds.isNotEmpty()) true else serverSongCount == 0
    }

    data class Plan(
        val toDownload: List<String> = emptyList(),
        val toDelete: List<String> = emptyList(),
        val ownership: Map<String, Ownership> = emptyMap(),
        /** Non-null means deletions are withheld and this is the human reason why. */
        val deletionsWithheld: String? = null,
    )

    fun buildPlan(
        mirrored: List<MirroredPlaylist>,
        ownership: Map<String, Ownership>,
        deliberateKeys: Set<String>,
    ): Plan {
        val next = ownership.toMutableMap()

        /**
         * Maps each track id to the complete playlists that contain it, so incomplete playlists
         * add no claims.
         */
        val claimsById = LinkedHashMap<String, MutableSet<String>>()
        for (p in mirrored) {
            if (!p.isComplete) continue
            for (id in p.memberTrackIds) {
                claimsById.getOrPut(id) { mutableSetOf() }.add(p.playlistId)
            }
        }
        val observed = mirrored.filter { it.isComplete }.map { it.playlistId }.toSet()
        for (id in ownership.keys + claimsById.keys) {
            val entry = next[id] ?: Ownership(deliberate = id in deliberateKeys)
            // Old claims from observed playlists are replaced by fresh ones. Example: c held {P1,
            // P2}, P1 was read completely without c, and P2 was not read, so c becomes {P2}.
            next[id] = entry.copy(
                mirroringPlaylistIds = entry.mirroringPlaylistIds.filter { it !in observed }.toSet() +
                    (claimsById[id] ?: emptySet()),
            )
        }

        val incomplete = mirrored.filter { !it.isComplete }
        /**
         * Checked in order, so a read failure wins over undecodable songs when both occur.
         */
        val withheld: String? = when {
            incomplete.any { it.readFailed } -> "a playlist could not be read, so nothing is deleted this pass"
            incomplete.any { it.undecodableSongCount > 0 } -> "a playlist had songs this build could not decode, so its membership is incomplete"
            incomplete.isNotEmpty() -> "a playlist came back empty without the server confirming it is empty"
            else -> null
        }

        val deletable = next.filter { (id, e) ->
            e.mirroringPlaylistIds.isNotEmpty() && !e.suppressed && id !in deliberateKeys
        }.keys

        val toDelete = if (withheld != null) {
            emptyList()
        } else {
            // An id qualifies only if it is in deliberateKeys, yet its entry has no deliberate
            // flag and no mirroring playlist.
            next.filter { (id, e) -> !e.isClaimed && id in deliberateKeys }.keys.toList()
        }
        for (id in toDelete) next.remove(id)

        for ((id, e) in next) {
            // Only values of existing keys are replaced, so the map is not structurally changed
            // during iteration; suppression is lifted once nothing mirrors the track.
            if (e.mirroringPlaylistIds.isEmpty()) next[id] = e.copy(suppressed = false)
        }

        return Plan(
            toDownload = deletable.sorted(),
            toDelete = toDelete.sorted(),
            ownership = next,
            deletionsWithheld = withheld,
        )
    }

    /**
     * Entries left with an empty set are kept, not removed.
     */
    fun removeMirrorId(map: Map<String, Ownership>, playlistId: String): Map<String, Ownership> =
        map.mapValues { (_, o) -> o.copy(mirroringPlaylistIds = o.mirroringPlaylistIds - playlistId) }

    /**
     * Only entries that listed the playlist change: they become deliberate and drop that playlist
     * id.
     */
    fun markDeliberate(map: Map<String, Ownership>, playlistId: String): Map<String, Ownership> =
        map.mapValues { (_, o) ->
            if (playlistId !in o.mirroringPlaylistIds) o
            else o.copy(deliberate = true, mirroringPlaylistIds = o.mirroringPlaylistIds - playlistId)
        }

    fun excludeKeys(map: Map<String, Ownership>, keys: Set<String>): Map<String, Ownership> =
        map.filterKeys { it !in keys }
}
