/*
 * Loads album lists from the test server through several paths. loadSortedAlbums reads a
 * GenreAlbumPageSource, and loadMoreAlbums pages a decade into Compose state only while its route
 * is on top of the stack. AlbumDecades.loadDecadeStats counts through an AlbumPageFetcher, and
 * AppController loads singles and sort lists. Controllers run on one SupervisorJob scope that stop
 * cancels after each test.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.AlbumSort
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.ScopedAlbumSort
import app.renlevo.android.model.loadSortedAlbums
import app.renlevo.desktop.player.heldForTheRun
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Album lists paged from the test music server ($RENLEVO_TEST_SERVER, demo/demo): a genre's albums, Recently Released's singles. */
class AlbumListsTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val config = ServerConfig(baseUrl = server, username = "demo", password = "demo")
    private val api = SubsonicApi(config, OkHttpClient())
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and stop cancels whatever
     * the controllers left running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * loadSortedAlbums returns a function taking a scope. Running it inside coroutineScope makes
     * the call wait for anything it launches there, and getOrThrow turns a failed Result into a
     * test failure.
     */
    private suspend fun ambient(sort: ScopedAlbumSort) = coroutineScope {
        loadSortedAlbums(sort, GenreAlbumPageSource(api, emptyList(), "Ambient"), ScopedAlbumSort.Context("Ambient", null))(this)
    }.getOrThrow().map { it.name }

    @Test
    fun aGenresAlbumsComeInTheSortPicked() = runBlocking {
        assertEquals(listOf("High Tide", "Low Tide"), ambient(ScopedAlbumSort.YEAR_NEWEST))
        assertEquals(listOf("Low Tide", "High Tide"), ambient(ScopedAlbumSort.YEAR_OLDEST))
    }

    @Test
    fun aDecadesAlbumsPageInNewestFirstAndAStalePageIsDropped() = runBlocking {
        val app = AppController(scope).also(heldForTheRun::add)
        assertTrue(app.switchSession(config))
        // The range from yearRange(2020) serves both for the route and for the fetch, so both name
        // the same decade.
        val range = AlbumDecades.yearRange(2020)
        val route = LibraryRoute.YearRangeD(range.from, range.to)
        val stack = mutableStateListOf<LibraryRoute>(route)
        val albums = mutableStateOf<List<Album>>(emptyList())
        val hasMore = mutableStateOf(true)
        val loading = mutableStateOf(true)
        // The page opened since: what comes back for the decade is dropped.
        stack.add(LibraryRoute.YearRangeD(1969, 1960))
        // The same call is made on either side of removeLast, and the page is applied only when
        // route is the stack's last entry.
        loadMoreAlbums(app, range, albums.value, stack, route, albums, hasMore, loading)
        assertEquals(emptyList(), albums.value)
        stack.removeLast()
        loadMoreAlbums(app, range, albums.value, stack, route, albums, hasMore, loading)
        assertEquals(listOf("Tide Tables", "High Tide", "Pulse Width"), albums.value.map { it.name })
        // A short page is the last one.
        assertFalse(hasMore.value || loading.value)
        // The Years page counts each decade's albums through the same fetcher, with no range.
        val decades = AlbumDecades.loadDecadeStats(AlbumPageFetcher(false, null, api, emptyList(), app))
        // Decades come newest first with their counts, and the 2020 count of 3 matches the decade
        // page loaded above.
        assertEquals(listOf(2020 to 3, 2010 to 1, 1990 to 1, 1960 to 1), decades.map { it.start to it.albums })
    }

    @Test
    fun recentlyReleasedLoadsTheSinglesAmongTheNewestReleases() = runBlocking {
        val app = AppController(scope).also(heldForTheRun::add)
        assertTrue(app.switchSession(config))
        app.loadSingles(unplayedOnly = false)
        // loadSingles works in the background, so both flags are polled every 50 ms for up to 20
        // s.
        withTimeout(20_000) { while (app.singlesLoading.value || app.singlesState.value == null) delay(50) }
        val singles = assertNotNull(app.singlesState.value)
        // Release names are compared as a set, and the tracks need only include those two titles.
        assertEquals(setOf("High Tide", "Pink Static"), singles.releases.map { it.name }.toSet())
        assertTrue(singles.tracks.map { it.title }.containsAll(listOf("Static Cling", "Feedback Loop")))
    }

    @Test
    fun aSortOfTheSortListLoadsItsAlbums() = runBlocking {
        val app = AppController(scope).also(heldForTheRun::add)
        assertTrue(app.switchSession(config))
        app.setAlbumsSort(AlbumSort.ARTIST)
        assertEquals(AlbumSortType.ALPHABETICAL_BY_ARTIST, app.albumsSort.value)
        // The list is polled until it appears under the current sort key in albumsBySort and is
        // not empty.
        val albums = withTimeout(20_000) { var a: List<Album>? = null; while (a.isNullOrEmpty()) { delay(50); a = app.albumsBySort.value[app.albumsSort.value] }; a }
        val artists = albums.map { it.artist.orEmpty().lowercase() }
        // Null artists count as empty and all are lower-cased, so the order check ignores case.
        assertEquals(artists.sorted(), artists)
    }
}
