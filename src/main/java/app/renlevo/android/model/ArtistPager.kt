package app.renlevo.android.model

import java.util.concurrent.CancellationException

/**
 * Fetches the full artist list page by page, dropping artists whose IDs were already seen.
 *
 * The offset advances by the number of artists the server returned, not by the number
 * requested. If a later page fails, a single large fetch is used instead.
 */
object ArtistPager {

    /** Size of the single fetch used when paging fails. */
    private const val FALLBACK_CAP = 5000
    private const val PAGE_SIZE = 500

    data class ArtistPage(
        val artists: List<Artist>,
        /**
         * True when the list may be incomplete: paging stopped on a page of already-seen
         * artists, or the fallback fetch filled its whole size.
         */
        val possiblyTruncated: Boolean,
    ) {
        override fun toString(): String = "Result(artists=$artists, possiblyTruncated=$possiblyTruncated)"
    }

    suspend fun fetchDistinctArtists(fetch: suspend (size: Int, offset: Int) -> List<Artist>): ArtistPage {
        val all = ArrayList<Artist>()
        val seenIds = HashSet<String>()
        var offset = 0
        while (true) {
            // A failure on the first page is a failure of the call itself and is not
            // swallowed; a failure on a later page switches to the fallback fetch.
            val page: List<Artist>? = if (offset == 0) {
                fetch(PAGE_SIZE, 0)
            } else {
                try {
                    fetch(PAGE_SIZE, offset)
                } catch (e: CancellationException) {
                    // Cancellation must propagate rather than fall through to the fallback fetch.
                    throw e
                } catch (_: Exception) {
                    null
                }
            }
            val batch = page ?: break
            // Set.add returns false for an ID already held, so only the first occurrence is kept,
            // including repeats within one page.
            val fresh = batch.filter { seenIds.add(it.id) }
            // A non-empty page made only of IDs already held means paging is not advancing.
            if (batch.isNotEmpty() && fresh.isEmpty()) {
                return ArtistPage(all, possiblyTruncated = true)
            }
            all.addAll(fresh)
            // A page shorter than requested is the last one.
            if (batch.size < PAGE_SIZE) return ArtistPage(all, possiblyTruncated = false)
            offset += batch.size
        }
        // The fallback result replaces everything gathered so far and is not deduplicated.
        val fallback = fetch(FALLBACK_CAP, 0)
        // A result of exactly FALLBACK_CAP entries counts as possibly truncated.
        return ArtistPage(fallback, possiblyTruncated = fallback.size >= FALLBACK_CAP)
    }
}
