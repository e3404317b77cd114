/*
 * Gathers candidates from two optional feeds, merges and de-duplicates them, then looks each one
 * up in the library to sort it into streamable, missing or owned. findMatches fetches both feeds
 * concurrently and pools them through mergeDistinct. For each pooled candidate it searches on the
 * cleaned title, and FreshFindMatcher.findMatch judges the hits. matchedIds uses the same
 * search-and-match path to report which wishlist items are now owned.
 */
package app.renlevo.android.model

import app.renlevo.android.model.FreshFindMatcher.MatchResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object MatchFinder {

    // Interleaves the two feeds rank by rank (first feed first at each rank), skips entries
    // with an empty title or artist and drops any entry whose key was already seen.
    fun mergeDistinct(lbFeed: List<FreshFindCandidate>, lfFeed: List<FreshFindCandidate>): List<FreshFindCandidate> {
        // seen.add returns false for a repeat, so the earliest occurrence wins: feeds [A,B] and
        // [B,C] yield A,B,C, since the second B is skipped at rank one.
        val seen = HashSet<String>()
        val out = ArrayList<FreshFindCandidate>()
        val maxSize = maxOf(lbFeed.size, lfFeed.size)
        for (i in 0 until maxSize) {
            for (feed in listOf(lbFeed, lfFeed)) {
                if (i < feed.size) {
                    val c = feed[i]
                    if (c.title.isNotEmpty() && c.artist.isNotEmpty()) {
                        val key = FreshFindMatcher.buildKey(c.kind, c.artist, c.title)
                        if (seen.add(key)) out.add(c)
                    }
                }
            }
        }
        return out
    }

    suspend fun findMatches(
        sources: MusicSources,
        limit: Int = 20,
        perSourceLimit: Int = 40,
    ): List<FreshFind> {
        // Both feeds are fetched concurrently; a missing source counts as an empty feed.
        val (lb, lf) = coroutineScope {
            val lbDef: Deferred<List<FreshFindCandidate>> =
                async { sources.listenBrainz?.invoke().orEmpty() }
            val lfDef: Deferred<List<FreshFindCandidate>> =
                async { sources.lastFm?.invoke().orEmpty() }

            // Inside coroutineScope, a failure in either fetch cancels the other and is thrown out
            // of findMatches.
            lbDef.await() to lfDef.await()
        }

        // The cap applies to the merged, de-duplicated pool, so at most perSourceLimit searches
        // run.
        val pool = mergeDistinct(lb, lf).take(perSourceLimit)
        val result = mutableListOf<FreshFind>()

        for (c in pool) {
            // Only added entries count toward limit; owned candidates do not, so more than limit
            // candidates may be searched.
            if (result.size >= limit) break
            // A failing search or match drops just this candidate, while CancellationException is
            // rethrown so cancellation still stops the loop.
            try {
                // The search uses the cleaned title, but matching is given the raw title and
                // artist.
                val query = FreshFindMatcher.cleanTitle(c.title)
                val searchResults = sources.search(query)
                when (val m = FreshFindMatcher.findMatch(c.kind, c.title, c.artist, searchResults)) {
                    is MatchResult.Streamable -> result.add(
                        FreshFind(
                            kind = c.kind,
                            title = c.title,
                            artist = c.artist,
                            origin = c.origin,
                            seed = c.seed,
                            streamingId = m.id,
                            album = m.album,
                            coverArtId = m.coverArtId,
                        )
                    )
                    MatchResult.Missing -> result.add(
                        FreshFind(
                            kind = c.kind,
                            title = c.title,
                            artist = c.artist,
                            origin = c.origin,
                            seed = c.seed,
                            streamingId = null,
                            album = null,
                            coverArtId = null,
                        )
                    )
                    // Owned candidates are left out of the result.
                    MatchResult.Owned -> {}
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
            }
        }

        return result
    }

    suspend fun matchedIds(
        wishlist: List<WishlistItem>,
        lookup: suspend (String) -> SearchResults,
    ): Set<String> {
        val out = HashSet<String>()
        for (item in wishlist) {
            // A failed lookup skips the item; matching itself runs outside the guard.
            val searchResults = try {
                lookup(FreshFindMatcher.cleanTitle(item.title))
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                continue
            }
            val m = FreshFindMatcher.findMatch(item.kind, item.title, item.artist, searchResults)
            // Only an Owned verdict counts, and the set collapses duplicate ids.
            if (m == MatchResult.Owned) out.add(item.id)
        }
        return out
    }
}
