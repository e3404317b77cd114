package app.renlevo.android.model

import java.util.concurrent.CancellationException

/**
 * Dependency-injected loader for the "Because you listened to X" shelf.
 *
 * Walks the user's play history (the entries from [history], falling back to
 * the plays from [PlayHistoryRepository] when that list is empty), picks the
 * most recently played track whose artist name resolves, asks [itemSource]
 * for items for it, drops the seed track and duplicate keys, and returns
 * either a non-empty shelf or a [HiddenReason] explaining why nothing showed.
 *
 * All dependencies are injected: the history fetch, the item source, the
 * item -> key selector, the artist-name resolver, the play-source lookup
 * parameters, the clock and the log sink.
 */
class BecauseYouListenedShelfBuilder<C : Any>(
    private val history: BecauseYouListenedSource?,
    private val itemSource: ShelfItemSource<C>?,
    private val keySelector: (C) -> String?,
    private val titleResolver: suspend (BecauseYouListenedEntry) -> String? = { it.artist?.takeIf { name -> name.isNotBlank() } },
    private val lookupParams: PlayHistoryRepository.PlayHistorySource? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val logger: (String) -> Unit = {},
) {

    // Cancellation is rethrown so the caller's coroutine still stops; any other exception hides
    // the shelf as LOOKUP_FAILED.
    suspend fun loadShelf(limit: Int = 20): BecauseYouListenedOutcome<C> = try {
        buildShelf(limit)
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        failure(HiddenReason.LOOKUP_FAILED)
    }

    private suspend fun buildShelf(limit: Int): BecauseYouListenedOutcome<C> {
        // A zero or negative limit could never fill the shelf, so it hides the same way as an
        // empty result.
        if (limit <= 0) return failure(HiddenReason.NO_SIMILAR_IN_LIBRARY)

        if (history == null && lookupParams == null) return failure(HiddenReason.NO_HISTORY)
        val source = itemSource ?: return failure(HiddenReason.LOOKUP_FAILED)

        // The repository is queried even when entries were fetched, because its source feeds the
        // log label; with entries in hand the plays are not used, so it is asked as if offline.
        val fetchedEntries: List<BecauseYouListenedEntry> = history?.fetchEntries() ?: emptyList()
        val recent =
            PlayHistoryRepository.loadRecent(
                isOffline = fetchedEntries.isNotEmpty(),
                source = lookupParams,
                nowMs = clock(),
            )
        val entries =
            if (fetchedEntries.isEmpty()) {
                recent.plays.map { play -> play.toTrack() }
            } else {
                fetchedEntries
            }
        logger(PlayHistoryRepository.formatLabel("because-you-listened", recent.source))

        if (entries.isEmpty()) return failure(HiddenReason.NO_HISTORY)

        // Walk tracks most-recent first until we find one that resolves
        // to an artist name. Dedup by artistId where available, falling back
        // to the artist name, so the same artist is never resolved twice.
        val queue = entries.sortedByDescending { it.playedAtMs }.take(50)
        val attemptedArtists = HashSet<String>()
        var chosenEntry: BecauseYouListenedEntry? = null
        var chosenArtistName: String? = null
        for (candidate in queue) {
            // Entries with neither artistId nor artist share the key "", so after one fails to
            // resolve, the rest are skipped.
            val nameKey = candidate.artistId ?: candidate.artist ?: ""
            if (nameKey in attemptedArtists) continue
            val resolvedName = titleResolver(candidate)
            if (resolvedName == null) {
                // Only failed keys are remembered; a resolved name ends the walk at once.
                attemptedArtists += nameKey
                continue
            }
            chosenEntry = candidate
            chosenArtistName = resolvedName
            break
        }
        val seed = chosenEntry
        val artistName = chosenArtistName
        if (seed == null || artistName == null) return failure(HiddenReason.NO_ARTIST_NAME)

        val items = source.loadItems(seed, artistName)

        // The seed's trackId is blocked up front, so an item keyed like the seed is dropped.
        val blockedKeys = HashSet<String>().apply { seed.trackId?.let { add(it) } } // seed itself never resurfaces
        val picks = ArrayList<C>()
        for (item in items) {
            val cacheKey = keySelector(item) ?: continue
            // add returns false for a key already seen. Keys [a, seed, a, b] with limit 2 give [a,
            // b].
            if (!blockedKeys.add(cacheKey)) continue
            picks += item
            // limit is at least 1 here, so this check always stops the loop once the shelf is
            // full.
            if (picks.size == limit) break
        }
        if (picks.isEmpty()) return failure(HiddenReason.NO_SIMILAR_IN_LIBRARY)

        return BecauseYouListenedOutcome(
            shelf = BecauseYouListenedShelf(
                anchor = seed,
                anchorArtist = artistName,
                items = picks,
                provider = source.provider,
            ),
            hiddenReason = null,
        )
    }

    private fun failure(reason: HiddenReason): BecauseYouListenedOutcome<C> =
        BecauseYouListenedOutcome(shelf = null, hiddenReason = reason)

    private fun PlayHistoryMixPlay.toTrack(): BecauseYouListenedEntry = BecauseYouListenedEntry(
        trackId = track.id,
        title = track.title,
        artist = track.artist?.takeIf { it.isNotBlank() },
        playedAtMs = playedAtMs,
        artistId = track.artistId?.takeIf { it.isNotBlank() },
    )

}
