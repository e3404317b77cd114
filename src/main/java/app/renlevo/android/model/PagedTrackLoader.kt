package app.renlevo.android.model

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive

/**
 * Keeps a playback session fed from a paged track list. It drives the list's paging and appends
 * the newly loaded tracks to the session for as long as that session is still the one being
 * extended.
 */
internal object PagedTrackLoader {

    /**
     * The playback session a list loader appends into. [takeNextTracks] claims tracks from the
     * freshly-fetched ones and returns what was taken. [markLoaded] records the appended tracks.
     */
    interface Session {
        val sessionId: Long
        val trackIds: List<String>
        val startIndex: Int
        val isOpen: Boolean
        val isRefreshing: Boolean
        fun takeNextTracks(fetched: List<Track>): List<Track>
        fun markLoaded(appended: List<Track>)
    }

    /**
     * The paging closures of a track list.
     *
     * [nextPage] fetches the next page and returns true while more remain. [loaded] is the tracks
     * fetched so far. [isSameList] is true while the list being paged is still the one playing.
     * [appendsAsPagesArrive] says whether tracks are appended after every page or only once
     * paging ends.
     *
     * [loadedCount] is the count of loaded models, used to detect paging progress. When it is
     * null, the size of [loaded] is used.
     */
    internal class PageLoader(
        val nextPage: suspend () -> Boolean,
        val loaded: () -> List<Track>,
        val appendsAsPagesArrive: Boolean,
        val isSameList: () -> Boolean,
        val loadedCount: (() -> Int)?,
    )

    /** Upper bound on the number of paging steps in one load. */
    private const val MAX_PAGE_STEPS = 2000

    /**
     * Pages through [pageLoader] and appends its new tracks to [session]. This goes on while
     * [session] is still [sessionId] and still holds the last appended track past its start index.
     * Ids of [initialTracks] count as already seen. Returns the number of tracks appended.
     */
    internal suspend fun loadAndAppend(
        session: Session,
        sessionId: Long,
        initialTracks: List<Track>,
        pageLoader: PageLoader,
    ): Int {
        // Tracks passed in initially count as seen, so they are never offered to the session
        // again.
        val seen = HashSet<String>().apply { initialTracks.forEach { add(it.id) } }
        // Id of the last appended track that is still in the session; updated by the appender.
        val lastId = Ref.ObjectRef<String>().apply { element = session.trackIds.lastOrNull() }
        // Baseline for spotting a shrinking list after the first page.
        var lastCount = countLoaded(pageLoader)
        val appended = Ref.IntRef()

        for (step in 0 until MAX_PAGE_STEPS) {
            // Checked again after nextPage because the fetch suspends and the session or list may
            // change meanwhile.
            if (!shouldLoadMore(session, sessionId, pageLoader, lastId)) return appended.element
            val hasMore = pageLoader.nextPage()
            if (!shouldLoadMore(session, sessionId, pageLoader, lastId)) return appended.element
            val count = countLoaded(pageLoader)
            // A smaller count means the list was reset rather than extended, so stop without
            // appending.
            if (count < lastCount) return appended.element
            lastCount = count
            // Lists that grow page by page append after each step; the others append once paging ends.
            if (pageLoader.appendsAsPagesArrive || !hasMore) {
                appendNewTracks(session, pageLoader, seen, lastId, appended)
            }
            if (!hasMore) return appended.element
        }
        // When the step limit is hit before paging ends, append what was loaded so far, if the
        // session still qualifies.
        if (shouldLoadMore(session, sessionId, pageLoader, lastId)) {
            appendNewTracks(session, pageLoader, seen, lastId, appended)
        }
        return appended.element
    }

    /**
     * The loaded count. It comes from [PageLoader.loadedCount] when that is given, and otherwise
     * from the size of [PageLoader.loaded].
     */
    private fun countLoaded(pageLoader: PageLoader): Int {
        pageLoader.loadedCount?.let { return it() }
        return pageLoader.loaded().size
    }

    private suspend fun shouldLoadMore(
        session: Session,
        sessionId: Long,
        pageLoader: PageLoader,
        lastId: Ref.ObjectRef<String>,
    ): Boolean {
        if (!coroutineContext.isActive) return false
        if (session.sessionId != sessionId || !session.isOpen || session.isRefreshing) return false
        if (!pageLoader.isSameList()) return false
        // With no anchor track, including an empty session, nothing more is appended.
        val boundary = lastId.element ?: return false
        val trackIds = session.trackIds
        // The anchor must sit at or after startIndex. The coercion keeps subList in range, and a
        // startIndex past the end gives an empty tail and stops loading.
        return boundary in trackIds.subList(
            session.startIndex.coerceIn(0, trackIds.size),
            trackIds.size,
        )
    }

    private fun appendNewTracks(
        session: Session,
        pageLoader: PageLoader,
        seen: HashSet<String>,
        lastId: Ref.ObjectRef<String>,
        appended: Ref.IntRef,
    ) {
        val inSession = HashSet<String>().apply { session.trackIds.forEach { add(it) } }
        val freshForAppend = pageLoader.loaded().filter { track ->
            track.id !in seen && track.id !in inSession
        }
        // Every fresh track is marked seen, even ones takeNextTracks declines, so declined tracks
        // are never offered again.
        freshForAppend.forEach { seen.add(it.id) }
        val newTracks = session.takeNextTracks(freshForAppend)
        if (newTracks.isEmpty()) return
        session.markLoaded(newTracks)
        val last = newTracks.last()
        // The anchor and count move only if the last taken track actually landed in the session.
        if (last.id in session.trackIds) {
            lastId.element = last.id
            appended.element += newTracks.size
        }
    }
}
