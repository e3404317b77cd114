/*
 * Runs the whole terminal client end to end on a 120x40 virtual terminal against a live test
 * server. One AppController and one client thread serve every test. The tests run in Order and
 * build on one another: the first signs in and starts TuiController on its own thread. Later tests
 * only queue keys, then wait for the screen text or the app's state to change, and the last quits
 * with q. waitFor polls a condition every 100 ms for up to 20 seconds, and a failure message
 * includes the screen as it stood.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.InstallationIdHolder
import app.renlevo.desktop.AppController
import app.renlevo.desktop.player.heldForTheRun
import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The terminal client on a virtual terminal, against the test music server ($RENLEVO_TEST_SERVER, demo/demo):
 * one client for the whole class, signed in by the first test as a new user; each later test is one job, by keys.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class TuiControllerTest {
    /**
     * Falls back to a local address when RENLEVO_TEST_SERVER is unset.
     */
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    /** A virtual terminal whose key reading holds no lock, as a real terminal's does not: drawing goes on while the client waits for a key. */
    private val terminal = object : DefaultVirtualTerminal(TerminalSize(120, 40)) {
        // Keys wait in an unbounded queue. readInput blocks on take until a key arrives, and
        // pollInput returns null when none is queued.
        private val keys = LinkedBlockingQueue<KeyStroke>()
        override fun addInput(keyStroke: KeyStroke) { keys.add(keyStroke) }
        override fun readInput(): KeyStroke = keys.take()
        override fun pollInput(): KeyStroke? = keys.poll()
    }
    /**
     * Under SupervisorJob, one failed coroutine does not cancel the app's others. The scope is
     * cancelled only in stop, once every test has run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)
    /**
     * This is a getter, so every wait reads the newest player state rather than a snapshot.
     */
    private val player get() = app.player.state.value
    /**
     * Set by the first test and joined by the last one.
     */
    private lateinit var run: Thread

    /**
     * Rebuilds the whole screen as 40 newline-joined rows, so text().lines()[2] below is the third
     * row.
     */
    private fun text() = (0 until 40).joinToString("\n") { y -> (0 until 120).joinToString("") { x -> terminal.getCharacter(x, y).characterString } }
    private fun type(text: String) = text.forEach { terminal.addInput(KeyStroke(it, false, false)) }
    private fun press(vararg keys: KeyType) = keys.forEach { terminal.addInput(KeyStroke(it)) }
    private fun waitFor(what: String, check: () -> Boolean) = runBlocking {
        // The timeout is swallowed so the check runs once more, and the assertion then reports the
        // screen.
        runCatching { withTimeout(20_000) { while (!check()) delay(100) } }
        assertTrue(check(), "$what, on the screen:\n${text()}")
    }
    private fun waitForText(vararg parts: String) = waitFor("the screen shows ${parts.toList()}") { parts.all { it in text() } }

    /**
     * With a per-class instance this runs once, after every test.
     */
    @AfterAll
    fun stop() {
        app.player.stopPlayback()
        scope.cancel()
    }

    @Test @Order(1)
    fun `a new user signs in through the connect form, and the setup wizard follows`() = runBlocking {
        // A new user: no server saved, setup never started (other tests may have signed in from this home).
        app.serverConfigStore.deleteServerConfig()
        // Clearing both wizard flags makes the wizard appear again after sign-in.
        app.settingsStore.update { it.copy(setupWizardCompleted = false, setupWizardPending = false) }
        val screen = TerminalScreen(terminal).apply { startScreen() }
        // run blocks until quit, so the client gets its own thread. MONO and asciiOnly keep the
        // screen text matchable as plain characters.
        run = thread { TuiController(app, screen, Theme(Theme.ColorMode.MONO, asciiOnly = true), scope, false, null).run() }
        waitForText("Connect to your Navidrome server")
        // Tab twice after the address skips the middle field, as a second Enter does in
        // ConnectFormTest.
        type(server); press(KeyType.Tab, KeyType.Tab); type("demo"); press(KeyType.Tab); type("demo"); press(KeyType.Enter)
        // Sign-in counts as done once a server config is saved and the albums count shows on
        // screen.
        waitFor("signed in, the screens show") { app.serverConfig.value != null && "2 Albums" in text() }
        waitForText("You are connected", "1 / 8")
        // Escape opens the skip dialog, ArrowRight moves to its other choice and Enter takes it.
        // The wait below expects that choice to close the wizard and mark it completed.
        press(KeyType.Escape, KeyType.ArrowRight, KeyType.Enter)
        waitFor("Don't show again closes it") { "You are connected" !in text() && app.settingsStore.state.value.setupWizardCompleted }
    }

    @Test @Order(2)
    fun `Run Setup Again walks the wizard's pages and pickers, and Skip keeps it for the next start`() {
        // The comma opens Settings, and G then jumps to its last row, Run Setup Again.
        type(","); waitForText("Run Setup Again")
        type("G"); press(KeyType.Enter); waitForText("You are connected", "1 / 8")
        press(KeyType.Enter); waitForText("Scrobbling", "2 / 8")
        press(KeyType.PageDown); waitForText("Wi-Fi quality", "3 / 8")
        // The whole settings state is kept, so any field the picker changes makes the check below
        // pass.
        val quality = app.settingsStore.state.value
        press(KeyType.ArrowRight)
        waitFor("the picker changes the setting") { app.settingsStore.state.value != quality }
        press(KeyType.Escape); waitForText("Skip setup?")
        // Enter on Skip setup? keeps the wizard pending and records this launch's instance id. The
        // wizard is thereby skipped for this launch only.
        press(KeyType.Enter)
        waitFor("skipped for this start, waiting for the next") {
            app.settingsStore.state.value.let { it.setupWizardPending && it.setupWizardSkippedInLaunch == InstallationIdHolder.instanceId }
        }
    }

    @Test @Order(3)
    fun `number keys change screens, an album opens and closes, and R reloads`() {
        type("3"); waitForText("The Sine Waves", "Square Circle")
        type("2"); waitForText("Pulse Width")
        // g moves to the top row and ArrowRight opens it. Screen row 2 is the header: it reads
        // "Albums - ..." on the list and carries a song count on an album's page.
        type("g"); press(KeyType.ArrowRight); waitFor("an album's page") { text().lines()[2].let { "Albums - " !in it && " songs" in it } }
        press(KeyType.ArrowLeft); waitFor("back on the albums") { "Albums - " in text().lines()[2] }
        type("R"); waitForText("Reloading")
    }

    @Test @Order(4)
    fun `Home's shelves, the albums' order, an artist's page and a genre's songs`() {
        type("1"); waitForText("Recently Added", "Discover")
        // Later keys must act on loaded data, so this waits until no shelf still shows "loading
        // |".
        waitFor("each album shelf has loaded") { "loading |" !in text() }
        type("2"); waitForText("Albums - ")
        val order = text().lines()[2]
        // ] switches the albums' order; the header line is compared before and after.
        type("]"); waitFor("another order") { text().lines()[2].let { "Albums - " in it && it != order } }
        type("3"); waitForText("Noise Collective")
        // gjjj moves from the top row to the fourth artist before ArrowRight opens it.
        type("gjjj"); press(KeyType.ArrowRight); waitForText("SONGS", "Slack Water", "ALBUMS", "High Tide")
        type("6"); waitForText("4 genres", "Electronic")
        type("gjj"); press(KeyType.ArrowRight); waitForText("Jazz", "3 songs", "Late Set")
    }

    @Test @Order(5)
    fun `enter plays, then pause, next, previous, seek, volume, shuffle and repeat`() {
        type("6"); waitForText("Ambient", "Electronic")
        type("gjj"); press(KeyType.ArrowRight); waitForText("Three Sides")
        press(KeyType.Enter)
        // The page opened holds three songs, and Enter queues them all.
        waitFor("the album plays") { player.isPlaying && player.queue.size == 3 }
        type(" "); waitFor("paused") { !player.isPlaying }
        type(" "); waitFor("playing again") { player.isPlaying }
        val first = player.currentTrack?.id
        type("n"); waitFor("the next song") { player.currentTrack?.id != first }
        type("p"); waitFor("the song before") { player.currentTrack?.id == first }
        // Accepts 5 s rather than the full 10 s, and also passes if the song has changed
        // meanwhile.
        type(">"); waitFor("ten seconds on") { app.player.positionMs >= 5_000 || player.currentTrack?.id != first }
        val volume = app.player.volume.value
        // Volume moves away from its nearer end, down when above half and up otherwise, so a
        // change is always possible.
        type(if (volume > 0.5f) "-" else "+"); waitFor("another volume") { app.player.volume.value != volume }
        val shuffle = player.shuffleMode; val repeat = player.repeatMode
        // s and r each step their mode once, and both must then differ from their starting values.
        type("sr"); waitFor("shuffle and repeat change") { player.shuffleMode != shuffle && player.repeatMode != repeat }
    }

    @Test @Order(6)
    fun `the queue takes songs at its end or next, loses one, jumps and clears`() {
        val size = player.queue.size
        type("4"); waitForText("17 songs")
        // g selects the first song and a appends it to the end of the queue.
        type("ga"); waitFor("appended") { player.queue.size == size + 1 }
        // j moves down and A inserts that song right after the current one. The check reads it
        // back from queue[index + 1].
        type("jA"); waitFor("played next") { player.queue.size == size + 2 && player.queue[player.index + 1].title in text() }
        type("0"); waitForText("Queue")
        // On the queue, G goes to the last entry and x removes it.
        type("Gx"); waitFor("taken out") { player.queue.size == size + 1 }
        type("g"); press(KeyType.Enter); waitFor("jumped to the first") { player.index == 0 }
        // After the jump to index 0, c removes every song after the current one, so one song
        // remains.
        type("c"); waitFor("the songs after it are gone") { player.queue.size == 1 }
    }

    @Test @Order(7)
    fun `slash searches the server, and F filters the list on screen`() {
        type("/tide")
        waitFor("the search of the last text typed") {
            // Typing sends each character in turn, so the wait lasts until every album result
            // matches the final text, "tide".
            app.searchResults.value?.albums?.let { it.isNotEmpty() && it.all { a -> "Tide" in a.name } } == true
        }
        press(KeyType.Escape)
        // F filters the list already on screen; "1 of 6" counts one match out of six albums.
        type("2F"); type("puls"); press(KeyType.Enter)
        waitFor("only the matching album") { "1 of 6" in text() && "Pulse Width" in text() && "Pink Static" !in text() }
        press(KeyType.Escape)
    }

    @Test @Order(8)
    fun `f favorites the song under the cursor, and star rates the playing one`() {
        type("4g"); waitForText("17 songs")
        val song = app.songs.value.first()
        val was = app.isTrackFavorite(song)
        // A favourite change counts as sent once trackStarsState has nothing pending.
        fun sent() = app.trackStarsState.value.pending.isEmpty()
        type("f"); waitFor("the favorite flips on the server") { app.isTrackFavorite(song) != was && sent() }
        // Flipping twice leaves the song as the server had it before the test.
        type("f"); waitFor("and back, as the server had it") { app.isTrackFavorite(song) == was && sent() }
        type("*3"); waitForText("Rated 3 stars")
        runBlocking { delay(1_500) } // the rating reaches the server before it is cleared again
        type("*0"); waitForText("Rating cleared")
    }

    @Test @Order(9)
    fun `d downloads the song under the cursor, and Downloads lists it`() {
        type("4g"); waitForText("17 songs")
        // Offline Mode and Downloads later rely on at least one song being downloaded.
        type("d"); waitForText("Downloaded ")
        type("9"); waitForText("on this computer")
    }

    @Test @Order(10)
    fun `Now Playing shows the song, its synced lyrics and the side panes`() {
        type("/slack"); waitFor("found") { app.searchResults.value?.tracks?.map { it.title } == listOf("Slack Water") }
        // ArrowDown moves from the query into the results, and Enter plays the one track found.
        press(KeyType.ArrowDown, KeyType.Enter)
        waitFor("Slack Water plays") { player.currentTrack?.title == "Slack Water" }
        // gaja appends the first two songs, so the queue ends two places after the current index.
        type("4"); waitForText("17 songs"); type("gaja"); waitFor("two songs queued") { player.queue.size == player.index + 3 }
        // Home's first row opens Now Playing.
        type("1g"); press(KeyType.ArrowRight)
        waitForText("NOW PLAYING", "LYRICS", "UP NEXT", "The water stands still")
        val second = player.queue[player.index + 2].title
        // The second upcoming song is captured first because x removes it. The check then confirms
        // it is gone and that one song still follows the current one.
        type("jx"); waitFor("j walks Up Next, x takes out its second song") { player.queue.size == player.index + 2 && player.queue.none { it.title == second } }
    }

    @Test @Order(11)
    fun `m turns AutoMix on and off, and M changes where it seeds from`() {
        val source = app.settingsStore.state.value.autoMixSource
        // M steps the seed source. The two m presses assume AutoMix starts off and leave it off.
        type("M"); waitFor("another seed source") { app.settingsStore.state.value.autoMixSource != source }
        type("m"); waitFor("AutoMix on") { app.autoMix.enabled.value }
        type("m"); waitFor("AutoMix off") { !app.autoMix.enabled.value }
    }

    @Test @Order(12)
    fun `z steps the sleep timer from the end of the track to 60 minutes, then off`() {
        // The first z sets end of track, the next sets 15 minutes, and four more reach off.
        type("z"); waitForText("Sleep timer: end of track")
        assertTrue(app.sleepTimerActive.value)
        type("z"); waitForText("Sleep timer 15 min")
        type("zzzz"); waitForText("Sleep timer off")
        assertFalse(app.sleepTimerActive.value)
    }

    @Test @Order(13)
    fun `the Settings tab changes the theme and an info toggle`() {
        // g selects Settings' first row, the theme picker, which Enter opens.
        type(",g"); waitForText("Quality badge")
        val theme = app.settingsStore.state.value.tuiTheme
        press(KeyType.Enter); waitForText("THEME")
        // Choosing the last theme when the first is current, and the first otherwise, guarantees a
        // different theme.
        type(if (theme == TuiPalette.all.first().id) "G" else "g"); press(KeyType.Enter)
        waitFor("another theme") { app.settingsStore.state.value.tuiTheme != theme }
        // Takes the badge value from the end of its row: trailing spaces and border characters are
        // cut, then the last three characters are trimmed. Both "on" and "off" fit that way.
        fun badge() = text().lines().first { "Quality badge" in it }.trimEnd(' ', '|', '┃').takeLast(3).trim()
        waitFor("settings again") { "Quality badge" in text() }
        val before = badge()
        type("jjj"); press(KeyType.Enter)
        waitFor("the quality badge switched") { badge() != before }
    }

    @Test @Order(14)
    fun `Home opens listening stats, the activity and a Guess the Year round whose title stays hidden`() {
        // On Home, the second row opens listening stats, the fourth the activity, and the third a
        // Guess the Year round.
        type("1gj"); press(KeyType.ArrowRight); waitForText("LISTENING", " plays")
        press(KeyType.ArrowLeft); type("jj"); press(KeyType.ArrowRight); waitForText("ACTIVITY")
        press(KeyType.ArrowLeft); type("k"); press(KeyType.ArrowRight)
        waitFor("a round plays") { "title hidden" in text() && player.queue.size == 1 && player.isPlaying }
        val title = player.currentTrack!!.title
        // The playing title must stay off screen until Enter, after which it shows followed by a
        // comma.
        assertFalse(title in text(), "the round's title is hidden")
        press(KeyType.Enter); waitForText("$title, ")
    }

    @Test @Order(15)
    fun `in Offline Mode the lists hold only the downloads, a downloaded album plays from disk and a song not downloaded says so`() {
        // The download records serve as the expected contents of every list while offline.
        val records = app.downloads.serverRecords
        val notDownloaded = app.songs.value.first { !app.downloads.isDownloaded(it.id) }
        // A downloaded favorite and one not downloaded, as f stars them.
        val starred = listOf(app.songs.value.first { app.downloads.isDownloaded(it.id) }, notDownloaded)
        // Only songs that are not yet favourites are starred, and the same list is toggled back at
        // the end.
        val toggled = starred.filter { !app.isTrackFavorite(it) }
        runBlocking { toggled.forEach { app.toggleTrackFavorite(it).join() } }
        // As the window's switch and the command line's --offline-mode do.
        runBlocking { app.settingsStore.update { it.copy(offlineOnly = true) } }
        try {
            // The songs list must hold exactly the downloaded track ids, compared as sets.
            type("4"); waitFor("only the downloaded songs") { app.songs.value.map { it.id }.toSet() == records.map { it.trackId }.toSet() }
            type("2"); waitForText("${records.mapNotNull { it.albumId }.toSet().size} album")
            type("g"); press(KeyType.Enter)
            // A file: URL shows the album is playing from local storage.
            waitFor("the album plays from disk") { player.isPlaying && app.player.currentTrackUrl?.startsWith("file:") == true }
            // This call goes to the app directly, not through keys. The song must neither play nor
            // fall back to an http stream.
            app.playTracks(listOf(notDownloaded))
            waitFor("a song not downloaded does not stream, and says so") {
                !player.isPlaying && app.player.currentTrackUrl?.startsWith("http") != true && "${notDownloaded.title} is not downloaded" in text()
            }
            // Artists and Genres as the library's indexer builds them from the downloaded songs, and their pages.
            type("3"); waitFor("only the downloads' artists") { app.artists.value.map { it.name }.toSet() == records.map { it.albumArtist ?: it.artist }.toSet() }
            waitForText("${app.artists.value.size} artist")
            type("g"); press(KeyType.ArrowRight)
            // Artists are keyed by album artist, else by the track's artist, as in the set
            // compared above.
            val ofArtist = records.filter { (it.albumArtist ?: it.artist) == app.artists.value.first().name }
            waitFor("the artist's page") { "+ Artists -" !in text() && (ofArtist.map { it.title } + "${ofArtist.mapNotNull { it.albumId }.toSet().size} album").all { it in text() } }
            press(KeyType.Escape); waitForText("+ Artists -")
            type("6"); waitFor("only the downloads' genres") { app.genres.value.map { it.name }.toSet() == records.mapNotNull { it.genre }.toSet() }
            waitForText("${app.genres.value.size} genre")
            type("g"); press(KeyType.ArrowRight)
            val ofGenre = records.filter { it.genre == app.genres.value.first().name }
            waitFor("the genre's page") { "+ Genres -" !in text() && (ofGenre.map { it.title } + "${ofGenre.size} song").all { it in text() } }
            press(KeyType.Escape); waitForText("+ Genres -")
            type("8"); waitFor("the downloaded favorites alone") { starred[0].title in text() && app.favorites().value?.tracks.orEmpty().all { app.downloads.isDownloaded(it.id) } }
            // Offline Mode must read " on" once trailing spaces and the row's last character, its
            // border, are dropped.
            type(","); waitFor("Settings shows it on") { text().lines().any { "Offline Mode" in it && it.trimEnd().dropLast(1).trimEnd().endsWith(" on") } }
        } finally {
            // Offline Mode is turned off in finally, so a failure here does not leave the later
            // tests offline.
            runBlocking { app.settingsStore.update { it.copy(offlineOnly = false) } }
        }
        // Back online, the lists show the server's 6 albums and 6 artists again.
        type("2"); waitForText("6 albums")
        type("3"); waitForText("6 artists")
        type("8"); waitFor("the server's favorites again") { app.favorites().value?.tracks.orEmpty().any { it.id == starred[1].id } }
        // Toggling the same songs again restores their favourite state on the server.
        runBlocking { toggled.forEach { app.toggleTrackFavorite(it).join() } }
    }

    @Test @Order(16)
    fun `x on a downloaded song in Downloads removes its download`() {
        // The first download heads the tree: its artist, its album, then the song.
        val record = app.downloads.records.value.first()
        type("9g"); waitForText("on this computer")
        // ArrowRight opens the artist, j moves to its album, and ArrowRight opens the album.
        press(KeyType.ArrowRight); type("j"); press(KeyType.ArrowRight); waitForText(record.title)
        // j moves onto the song and x removes its download.
        type("jx")
        waitFor("the download is gone") { app.downloads.records.value.none { it.trackId == record.trackId } }
    }

    @Test @Order(17)
    fun `R on Playlists shows a playlist made on the server meanwhile`() = runBlocking {
        type("5"); waitForText("Playlists")
        // The playlist is made through the API, outside the client, so only R can show it. finally
        // deletes it even if the wait fails.
        val id = app.api()!!.createPlaylist("Made Meanwhile")!!
        try {
            type("R"); waitForText("Made Meanwhile")
        } finally {
            app.api()!!.deletePlaylist(id)
        }
    }

    /**
     * Order 99 keeps the quit after every other test.
     */
    @Test @Order(99)
    fun `question mark lists the keys, and q quits`() {
        type("?"); waitForText("RenleVo keys")
        type(" "); waitFor("the keys close") { "RenleVo keys" !in text() }
        type("q")
        // Waits up to 10 seconds for the client thread to end after q.
        run.join(10_000)
        assertFalse(run.isAlive, "q quits")
    }
}
