package app.renlevo.android.model

/**
 * Folds aliased membership keys onto their canonical id (ownership map and
 * id sets).
 *
 * No-op when no mirrored playlist has a member id with an alias, so the input
 * is returned unchanged in that case.
 */
object AliasMerger {

    /** True if any mirrored member id has a hex form. */
    fun hasAliases(mirrored: List<PlaylistMirrorPlanner.MirroredPlaylist>): Boolean =
        mirrored.any { m ->
            m.memberTrackIds.any { IdNormalizer.base62ToHex(it) != null }
        }

    /** Map every id in a set (e.g. the tombstone set) onto its canonical id. */
    fun mapSetAliases(
        set: Set<String>,
        mirrored: List<PlaylistMirrorPlanner.MirroredPlaylist>,
    ): Set<String> {
        // The check looks only at mirrored member ids; without any, the same set instance is
        // returned.
        if (!hasAliases(mirrored)) return set
        val out = HashSet<String>()
        // Ids that canonicalize cannot map are kept as they are.
        for (raw in set) out.add(IdNormalizer.canonicalize(raw) ?: raw)
        return out
    }

    /**
     * Re-key the ownership map onto canonical ids, merging duplicates.
     * deliberate → OR; suppressed → AND; mirroring playlist ids → union.
     */
    fun mapKeysAliases(
        map: Map<String, PlaylistMirrorPlanner.Ownership>,
        mirrored: List<PlaylistMirrorPlanner.MirroredPlaylist>,
    ): Map<String, PlaylistMirrorPlanner.Ownership> {
        if (!hasAliases(mirrored)) return map
        // Linked map keeps canonical ids in the order first seen.
        val merged = LinkedHashMap<String, PlaylistMirrorPlanner.Ownership>()
        for ((rawId, o) in map) {
            val canon = IdNormalizer.canonicalize(rawId) ?: rawId
            val existing = merged[canon]
            merged[canon] = if (existing == null) {
                o
            } else {
                // Aliases of one track combine: deliberate if any alias was, suppressed only if
                // every alias was.
                PlaylistMirrorPlanner.Ownership(
                    deliberate = existing.deliberate || o.deliberate,
                    mirroringPlaylistIds = existing.mirroringPlaylistIds + o.mirroringPlaylistIds,
                    suppressed = existing.suppressed && o.suppressed,
                )
            }
        }
        return merged
    }
}
