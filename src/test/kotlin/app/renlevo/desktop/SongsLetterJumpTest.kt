/*
 * Signs in to the test music server, lets the Songs page's jump loader fetch every song, and
 * checks where a letter on the rail lands. The songs are sorted by title as the page shows them.
 * With "L", the jump must land on the first title whose first letter falls from L to Z.
 */
package app.renlevo.desktop

import app.renlevo.android.model.NavigationResult
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SongColumn
import app.renlevo.android.model.SongSort
import app.renlevo.android.model.TitleIndexSearch
import app.renlevo.desktop.player.heldForTheRun
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The Songs page's letter rail, as the window runs it, against the test music server. */
class SongsLetterJumpTest {
    /**
     * Uses the RENLEVO_TEST_SERVER environment variable when it is set, otherwise the local
     * address.
     */
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun aLetterWaitsForTheSongsThenLandsOnTheFirstTitleOfIt() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // The rail's wait (SongsPageForJumpLoader): every song is loaded once it returns.
        assertEquals(false, SongsPageForJumpLoader(app)())
        val shown = SongSort.sorted(SongSort(SongColumn.TITLE), app.songs.value)
        assertTrue(shown.isNotEmpty() && !app.songsLoading().value)
        // The cast fails with a ClassCastException if the search gives any result other than Land.
        val land = TitleIndexSearch.jumpTarget("L", shown, unique = true) as NavigationResult.Land
        // A letter with no titles lands on the next letter that has some: with no L titles, the
        // first M title is expected.
        assertEquals(shown.first { it.title.first().uppercaseChar() in 'L'..'Z' }.id, land.id)
    }
}
