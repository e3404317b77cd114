package app.renlevo.desktop

import app.renlevo.android.model.EnrichmentService
import app.renlevo.android.model.ArtistAlbumSort
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.heldForTheRun
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** An artist's page as the window loads it, against the test music server. */
class LibraryLoadingTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun anArtistsPageLoadsItsAlbumsWithTheirSongsAndItsTopSongsInTheSortKept() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val sine = app.artists.value.single { it.name == "The Sine Waves" }
        // As the window's artist page loads (ArtistWithAlbumsLoader, then ArtistTopSongsLoad's top songs).
        val page = loadArtistPage(app, app.currentApi!!, sine)
        assertEquals(setOf("Low Tide", "High Tide"), page.albums.map { it.name }.toSet())
        assertEquals(page.albums.map { it.id }.toSet(), page.tracks.mapNotNull { it.albumId }.toSet())
        assertTrue("Moon Pull" in page.popular.map { it.title } && page.popular.all { it.artist == "The Sine Waves" })
        // Appears On: the album of other artists whose song credits it.
        assertEquals(listOf("Tide Tables"), page.appearsOn.map { it.name })
        // The page's Albums order: a press sets the next one, which the pages after keep.
        ArtistAlbumSortRef(app)(ArtistAlbumSort.YEAR_OLDEST)
        assertEquals("Low Tide", app.artistAlbumSortState.value.sortAlbums(page.albums).first().name)
    }

    @Test
    fun anArtistsAppearsOnSongsAreItsOwnSongsOfTheAlbumsThatCreditIt() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // An artist found on the compilation alone: its page's Appears On is the compilation.
        val quartz = app.artists.value.single { it.name == "Quartz Lantern" }
        val page = loadArtistPage(app, app.currentApi!!, quartz)
        assertEquals(listOf("Tide Tables"), page.appearsOn.map { it.name })
        // With no album of its own, its songs are those its name's search found (`fallbackSongs`), as the terminal client lists them.
        assertEquals(listOf("Glass Harmonica"), page.tracks.map { it.title })
        // As the page's Appears On songs load them: the compilation's songs by other artists stay out.
        MergedAlbumTracksLoader(app, page.appearsOn + page.appearsOn, quartz.id, androidx.compose.runtime.mutableStateOf(emptyList()))()
        assertEquals(listOf("Glass Harmonica"), app.albumTracks.value.map { it.title })
    }

    @Test
    fun anAlbumPageListsTheArtistsLikeItsArtistAndWhereTheyCameFrom() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val lowTide = app.albumsBySort.value.values.flatten().first { it.name == "Low Tide" }
        val (album, tracks) = kotlin.test.assertNotNull(app.loadAlbum(lowTide.id))
        // As the page asks once its album is loaded (AlbumSuggestionsLoader); without Last.fm, the server's.
        app.loadAlbumSimilar(album, tracks)
        val names = kotlinx.coroutines.withTimeout(10_000) { app.albumSuggestionsState().first { it.isNotEmpty() } }
        assertTrue("Square Circle" in names && "The Sine Waves" !in names)
        assertEquals(EnrichmentService.SERVER, app.albumDetailsState().value)
    }

    @Test
    fun libraryDoctorOpensAnAlbumByItsIdAndNothingForAnIdTheServerLacks() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val lowTide = app.albumsBySort.value.values.flatten().first { it.name == "Low Tide" }
        // As the Library Doctor window's album link opens the album page (MainWindow).
        val opened = mutableListOf<app.renlevo.android.model.Album>()
        AlbumLoader(app, opened::add, lowTide.id).run()
        AlbumLoader(app, opened::add, "no-such-album").run()
        assertEquals(listOf("Low Tide" to 2019), opened.map { it.name to it.year })
    }

    @Test
    fun anAlbumCardsAddToQueueQueuesItsSongsAndSaysHowMany() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val album = app.albumsBySort.value.values.first { it.isNotEmpty() }.first()
        val songs = app.loadAlbum(album.id)!!.second
        AlbumPlayLoader(app, album, app.player, app.toasts::showQueueMode).runSuspend(this)
        assertEquals(songs.map { it.id }, app.player.state.value.queue.map { it.id })
        assertEquals(if (songs.size == 1) "Added 1 song to queue" else "Added ${songs.size} songs to queue", app.toasts.current?.text)
    }
}
