package app.renlevo.android.api

import app.renlevo.android.model.Track
import app.renlevo.android.model.LibraryStats
import app.renlevo.android.model.PageLoadOutcome
import app.renlevo.android.model.PlayCountTally
import app.renlevo.android.model.PlayCounts
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Builds ``SubsonicApi`` library statistic requests and assembles ``LibraryStatistics``.
 */
object LibraryApi {

    /** Fetch aggregate stats for a server; a request that fails leaves its fields null. */
    suspend fun loadLibraryStats(
        api: SubsonicApi,
        libraryIds: Collection<String>,
    ): LibraryStatistics = withContext(Dispatchers.IO) {
        // Each request is wrapped in runCatching, so a failing call yields null for its own fields
        // without cancelling the others.
        coroutineScope {
            // All requests are independent, so they run in parallel.
            val scanDeferred = async { runCatching { api.getScanStatus() }.getOrNull() }
            val artistsDeferred = async { runCatching { api.getArtists() }.getOrNull() }
            val genresDeferred = async { runCatching { api.loadGenres() }.getOrNull() }
            val playlistsDeferred = async { runCatching { api.fetchPlaylists() }.getOrNull() }
            val starredDeferred = async { runCatching { api.search(libraryIds.toList()) }.getOrNull() }
            val foldersDeferred = async { runCatching { api.fetchMusicFolders() }.getOrNull() }

            val scan = scanDeferred.await()
            val artists = artistsDeferred.await()
            val genresList = genresDeferred.await()
            val playlists = playlistsDeferred.await()
            val folders = foldersDeferred.await()
            val starred = starredDeferred.await()

            // albumCount adds up the per-artist counts, treating a missing count as zero, and
            // reports a zero total as null.
            LibraryStatistics(
                songs = scan?.count?.toInt(),
                albums = artists?.let { aa -> aa.sumOf { it.albumCount ?: 0 } }?.takeIf { it > 0 },
                artists = artists?.size,
                genres = genresList?.size,
                playlists = playlists?.size,
                libraries = folders?.size,
                favoriteSongs = starred?.tracks?.size,
                favoriteAlbums = starred?.albums?.size,
                favoriteArtists = starred?.artists?.size,
                scanning = scan?.scanning ?: false,
                folders = scan?.folderCount?.toInt(),
                lastScan = scan?.lastScan,
                scanType = scan?.scanType,
                lastScanSeconds = scan?.lastScanSeconds,
                genreBars = genresList?.let { LibraryStats.topGenres(it) },
            )
        }
    }

    /**
     * Merge [base] with a page-by-page walk of the whole library. [onProgress] fires
     * after each page with the number of tracks tallied so far, so a long pull on a
     * huge library doesn't look frozen.
     */
    suspend fun loadTracksPaged(
        base: LibraryStatistics,
        api: SubsonicApi,
        onProgress: (tracksLoaded: Int) -> Unit,
    ): LibraryStatistics {
        return fetchTrackPages(
            base = base,
            fetchPage = { offset, size ->
                api.search(query = "", artistCount = 0, albumCount = 0, songCount = size, songOffset = offset).tracks
            },
            onProgress = onProgress,
        )
    }

    /**
     * The paging loop, decoupled from any HTTP call. Every decision (stop, short page,
     * cap) comes from the [LibraryStats.resolvePageState] classifier, so it is
     * unit-testable with a scripted [fetchPage].
     *
     * @param fetchPage loads one `(offset, size)` page; a real caller passes an
     *   ``api.search`` closure, a test passes canned pages.
     */
    suspend fun fetchTrackPages(
        base: LibraryStatistics,
        estimateCounts: Boolean = false,
        pageSize: Int = 500,
        maxPages: Int = 400,
        fetchPage: suspend (offset: Int, size: Int) -> List<Track>,
        onProgress: (Int) -> Unit = {},
    ): LibraryStatistics {
        // Estimate mode never walks; the play counts are only marked as unavailable.
        if (estimateCounts) {
            return base.copy(
                listened = PlayCounts.Unavailable(PlayCounts.Reason.ANSWERS_FROM_DEVICE),
                songPagesFetched = 0,
                listenedIsFloor = false,
            )
        }
        // A zero or negative pageSize becomes 1, so every request asks for at least one track.
        val size = maxOf(1, pageSize)
        val tally = PlayCountTally()
        val seenIds = HashSet<String>()
        var offset = 0
        var pagesLoaded = 0
        while (true) {
            // Cancellation is checked before each request, so a cancelled caller stops between
            // pages instead of fetching the next one.
            coroutineContext.ensureActive()
            val page = fetchPage(offset, size)
            pagesLoaded += 1

            // Tally only tracks not already counted (dedupe across pages).
            val freshPage = ArrayList<Track>()
            for (track in page) {
                // HashSet.add returns false for an id already seen, so a track that shows up on
                // two pages is tallied once.
                if (seenIds.add(track.id)) freshPage.add(track)
            }
            tally.tally(freshPage.map { it.playCount })

            // This runs before the page is classified, so progress is also reported for the final
            // page.
            onProgress(tally.total)
            when (
                LibraryStats.resolvePageState(
                    fetched = page.size,
                    expected = size,
                    // The classifier's offset is the page's new tracks: a full page of none new
                    // is a server that ignores the offset.
                    offset = freshPage.size,
                    pageIndex = pagesLoaded,
                    maxPages = maxPages,
                )
            ) {
                // The offset advances by the raw page size, not the fresh count, so a page made
                // entirely of repeats still moves the window forward.
                PageLoadOutcome.NEXT -> offset += page.size
                PageLoadOutcome.END_OF_LIST ->
                    return base.copy(
                        listened = tally.summarize(),
                        songPagesFetched = pagesLoaded,
                        listenedIsFloor = false,
                    )
                // Only this outcome marks the result truncated; the other stops report the tally
                // as complete.
                PageLoadOutcome.HIT_PAGE_CAP ->
                    return base.copy(
                        listened = tally.summarize(),
                        songPagesFetched = pagesLoaded,
                        listenedIsFloor = true,
                    )
                PageLoadOutcome.SERVER_IGNORES_OFFSET ->
                    // Stop here instead of re-reading the same page over and over.
                    return base.copy(
                        listened = tally.summarize(),
                        songPagesFetched = pagesLoaded,
                        listenedIsFloor = false,
                    )
            }
        }
    }

    fun formatPageRange(listed: Int, total: Int): String = LibraryStats.formatPercent(listed, total)

    fun formatDuration(secs: Long): String {
        // Zero or negative input gives "0m"; a positive value under a minute falls through to
        // whole seconds, such as "45s".
        if (secs <= 0) return "0m"
        // For example, 90_061 s gives 1d, 1h and 1m, and the leftover second is dropped.
        val d = secs / 86_400
        val h = (secs % 86_400) / 3_600
        val m = (secs % 3_600) / 60
        return when {
            d > 0 -> "${d}d ${h}h ${m}m"
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m"
            else -> "${secs}s"
        }
    }

    fun formatSeconds(s: Double): String = when {
        // Locale.ROOT keeps a dot as the decimal separator. A negative value is clamped, so it
        // prints "0.0s".
        s < 1.0 -> String.format(Locale.ROOT, "%.1fs", maxOf(s, 0.0))
        // %.0f rounds, so 59.6 prints as "60s".
        s < 60.0 -> String.format(Locale.ROOT, "%.0fs", s)
        else -> formatDuration(s.toLong())
    }

    fun formatTimestamp(raw: String): String? = runCatching {
        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
        // Instant.parse accepts only an ISO-8601 instant with a zone offset or Z. Any other input
        // ends up as null.
        Instant.parse(raw).atZone(ZoneId.systemDefault()).format(formatter)
    }.getOrNull()
}
