package app.renlevo.android.model

/**
 * Incremental, append-only sync planner: decides which selected tracks a playlist sync
 * still has to download. Pure and dependency-free.
 *
 * Behaviour contract:
 *  - cold start (no baseline): nothing is download-new; the whole unique selection becomes
 *    the baseline.
 *  - a selected track whose id has any variant in the baseline OR in the skip set
 *    (both variant-matched) is "already handled": never download-new, only part of the
 *    new baseline.
 */
object SyncPlanner {

    /**
     * Result of planning one sync pass.
     *  - [toDownload]    unique selected keys to fetch now.
     *  - [order]         the whole selection, as passed in.
     *  - [baselineAfter] already-handled keys for the new baseline.
     */
    data class Plan(
        val toDownload: List<String>,
        val order: List<String>,
        val baselineAfter: List<String>,
    )

    fun plan(
        keys: List<String>,
        previous: List<String>?,
        skipTags: Set<String>,
    ): Plan {
        /**
         * Only null means cold start. An empty previous list is a normal pass, so every unique key
         * outside the skip set is downloaded.
         */
        if (previous == null) {
            val uniq = keys.distinct()
            // Cold start: nothing is downloaded; the whole selection becomes the baseline.
            return Plan(toDownload = emptyList(), order = keys, baselineAfter = uniq)
        }

        /**
         * Expanded once, so each per-key check is a set lookup over that key's variants.
         */
        val previousTags = IdNormalizer.allVariants(previous)
        val skipTagSet = IdNormalizer.allVariants(skipTags)

        val uniq = keys.distinct()

        // Already handled = synced before, or in the skip set. Both variant-matched.
        fun hasTagIn(set: Set<String>, key: String) = IdNormalizer.variants(key).any { set.contains(it) }

        fun hasAnyTag(set: Set<String>, key: String) = IdNormalizer.variants(key).any { set.contains(it) }
        // Download-new = selected and not already handled.
        val downloadNewKeys = uniq.filter { !hasTagIn(previousTags, it) && !hasAnyTag(skipTagSet, it) }
        // Already-handled = synced before, or skipped.
        val diskKeys = uniq.filter { hasTagIn(previousTags, it) || hasAnyTag(skipTagSet, it) }

        /**
         * baselineAfter holds only currently selected keys, so earlier baseline entries that are
         * no longer selected are not carried over.
         */
        return Plan(toDownload = downloadNewKeys, order = keys, baselineAfter = diskKeys)
    }

    /**
     * Whether a sync is due: never while downloads are pending on this device, otherwise when
     * forced or when the last count is zero.
     */
    fun isSyncDue(lastCount: Int?, force: Int, pending: Int): Boolean = when {
        // Checked first, so pending downloads block a sync even when forced. A null lastCount with
        // force 0 is not due.
        pending > 0 -> false           // this device has downloads of its own pending
        else -> force != 0 || lastCount == 0
    }

    /** Immediate iff every newly added track is already cached; callers pass the cache check. */
    fun identity(allNewTracksCached: Boolean): Boolean = allNewTracksCached

    /**
     * Keeps playlists without an owner, owned by [userName] (ignoring case), or whose comment
     * holds no note record; drops the rest. An empty [userName] keeps everything.
     */
    fun filterByOwner(playlists: List<Playlist>, userName: String): List<Playlist> {
        if (userName.isEmpty()) return playlists
        return playlists.filter { p ->
            val owner = p.owner
            // A playlist is dropped only when it has another owner and its comment holds a note
            // record.
            owner.isNullOrEmpty() ||
                owner.equals(userName, ignoreCase = true) ||
                NoteRecordParser.findRecord(p.comment) == null
        }
    }

    /**
     * Drops candidates covered by the playlist manifests, then applies the skip-set filter
     * to the rest, ahead of the planner. Returns the keys sorted.
     */
    fun selectPendingKeys(
        selectedCandidates: List<CandidateFilter.Candidate>,
        selectionUnion: Set<String>,
        selectionPlaylistTracks: Set<String>,
        playlistTrackKeys: Set<String>,
    ): List<String> {
        // Layer A: a candidate with any id variant in a playlist manifest is left out.
        val manifestKeys = IdNormalizer.allVariants(selectionPlaylistTracks + playlistTrackKeys)
        // A candidate passes only if none of its id variants appears in either manifest set.
        val gated = selectedCandidates.filter { cand ->
            IdNormalizer.variants(cand.id).none { manifestKeys.contains(it) }
        }
        // Layer B: skip-set filter against all variants of the selection union.
        return CandidateFilter.filterCandidates(gated, IdNormalizer.allVariants(selectionUnion)).sorted()
    }
}
