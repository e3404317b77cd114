/*
 * Exercises adding songs to playlists, mirroring, removal, page refresh, resuming, mixing, sorting
 * and sharing through one AppController per test against the test music server. Tests that need
 * data sign in as the demo account, create playlists with nanoTime-stamped names through the
 * Subsonic API, and delete them in finally. Most checks read Compose state holders
 * (mutableStateOf, mutableStateListOf) that the tested actions write, or the current toast text,
 * and poll with withTimeout and delay where the update lands later.
 */
package app.renlevo.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.api.MediaKind
import app.renlevo.android.api.MessageBus
import app.renlevo.android.model.CommentRules
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditSession
import app.renlevo.android.model.Track
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SortOrder
import app.renlevo.desktop.data.ResumePoint
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.scenes.SaveToLibraryMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Adding songs to playlists that hold some of them, and share links, through the view model against the test music server. */
class PlaylistAddAndShareTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun thePromptAsksAboutSongsAPlaylistHoldsAndSkipStandsForTheNext() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // held goes into both playlists at creation; fresh is in neither.
        val (held, fresh) = app.songs.value.take(2)
        val api = assertNotNull(app.subsonicApi())
        // Two playlists, each created holding only held.
        val ids = List(2) { assertNotNull(api.createPlaylist("add test $it ${System.nanoTime()}", listOf(held.id))) }
        try {
            app.refreshPlaylists()
            val targets = ids.map { id -> app.playlists.value.single { it.id == id } }
            // One session adding both songs to both playlists.
            val session = PlaylistEditSession(listOf(held.id, fresh.id), targets = targets)
            val details = mutableStateOf<PlaylistDetails?>(null)
            val editSession = mutableStateOf<PlaylistEditSession?>(session)
            // The action stops at details when a target already holds some of the songs: the
            // prompt is for ids[0] and lists held as its single duplicate.
            AddToPlaylistAction(session, { editSession.value = null }, app, listOf(held, fresh), details).invokeInScope(this)
            val (asked, tracks, split) = assertNotNull(details.value)
            assertEquals(listOf(ids[0], held.id), listOf(asked.id, split.duplicates.single()))
            // Cleared, so whatever the completion leaves in details can be seen.
            details.value = null
            // With false, the completion must finish both playlists without asking again: details
            // stays null, the edit session closes, and each playlist ends as held then fresh.
            AddToPlaylistCompletion(false, session, app, asked, tracks, details, app.toasts, editSession,
                mutableStateOf(tracks), mutableStateOf(""), mutableStateOf("")).runInScope(this)
            assertNull(details.value)
            assertNull(editSession.value)
            ids.forEach { assertEquals(listOf(held.id, fresh.id), api.fetchPlaylistWithTracks(it).second.map { t -> t.id }) }
            // One song, fresh, added across the two playlists.
            assertEquals("Added 1 song to 2 playlists", app.toasts.current?.text)
        } finally {
            ids.forEach { api.deletePlaylist(it) }
        }
    }

    @Test
    fun aMirroredPlaylistsSongsDownloadAsTheyJoinAndGoAsTheyLeave() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // Three songs not yet downloaded, so each file that appears comes from mirroring.
        val (a, b, c) = app.songs.value.filter { !app.downloads.isDownloaded(it.id) }.take(3)
        val api = assertNotNull(app.subsonicApi())
        val id = assertNotNull(api.createPlaylist("mirror test ${System.nanoTime()}", listOf(a.id, b.id)))
        // Polls until the song's local file exists exactly when kept says so; a null localFile
        // counts as not on disk.
        suspend fun onDisk(song: Track, kept: Boolean) =
            withTimeout(20_000) { while ((app.downloads.localFile(song.id)?.let(java.nio.file.Files::exists) == true) != kept) delay(50) }
        try {
            app.setPlaylistMirrored(id, true)
            onDisk(a, true); onDisk(b, true)
            // One update adds c and removes the song at index 0, a.
            api.updatePlaylist(id, null, null, listOf(c.id), listOf(0))
            app.refreshPlaylists()
            onDisk(c, true); onDisk(a, false)
            // After the swap, b and c are the two downloads counted for this playlist only.
            assertEquals(2, app.playlistOnlyDownloads(id))
            // deleteDownloads removes the files too, which the two checks below wait for.
            app.setPlaylistMirrored(id, false, deleteDownloads = true)
            onDisk(b, false); onDisk(c, false)
        } finally {
            api.deletePlaylist(id)
            // Deletes any download left by a failed run.
            listOf(a, b, c).forEach { app.downloads.deleteDownload(it.id) }
        }
    }

    @Test
    fun removingSongsWritesOnlyWhileThePlaylistIsAsShown() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val songs = app.songs.value.take(3)
        val api = assertNotNull(app.subsonicApi())
        val id = assertNotNull(api.createPlaylist("remove test ${System.nanoTime()}", songs.map { it.id }))
        try {
            val route = LibraryRoute.PlaylistD(api.fetchPlaylistWithTracks(id).first)
            // Only two of the three songs: a view that no longer matches the server's playlist.
            val stale = mutableStateOf(songs.take(2))
            // Removing index 1 from the stale view must write nothing and say so in a toast.
            app.removeTracksAndReload(route, listOf(1), stale, app.toasts)
            assertEquals(songs.map { it.id }, api.fetchPlaylistWithTracks(id).second.map { it.id })
            assertTrue(app.toasts.current?.text.orEmpty().contains("nothing was removed"))
            val shown = mutableStateOf(songs)
            // With the view matching the server, index 1 goes and shown is reloaded without it.
            app.removeTracksAndReload(route, listOf(1), shown, app.toasts)
            assertEquals(listOf(songs[0].id, songs[2].id), shown.value.map { it.id })
        } finally {
            api.deletePlaylist(id)
        }
    }

    @Test
    fun theOpenPlaylistsPageShowsSongsAddedToItAndPlayingAnEmptyOneGivesNoSongs() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val (first, second) = app.songs.value.take(2)
        val api = assertNotNull(app.subsonicApi())
        val id = assertNotNull(api.createPlaylist("refresh test ${System.nanoTime()}", listOf(first.id)))
        val empty = assertNotNull(api.createPlaylist("empty test ${System.nanoTime()}", emptyList()))
        try {
            val shown = mutableStateOf(listOf(first))
            val pages = mutableStateListOf<LibraryRoute>(LibraryRoute.PlaylistD(api.fetchPlaylistWithTracks(id).first))
            val refreshing = mutableStateOf(false)
            val failed = mutableStateOf<String?>(null)
            val refresh = PlaylistRefreshCollector(pages, app, this, mutableStateOf(0), mutableStateOf(0), shown, refreshing, failed)
            // UNDISPATCHED starts collecting before launch returns, so the refresh message from
            // the addition below cannot be missed.
            val page = launch(start = CoroutineStart.UNDISPATCHED) { MessageBus.refreshesFlow.collect(refresh) }
            api.addTracksToPlaylist(id, listOf(second.id))
            withTimeout(20_000) { while (shown.value.size < 2) delay(50) }
            // The collector never ends by itself; cancelling it lets runBlocking finish.
            page.cancel()
            assertEquals(listOf(first.id, second.id), shown.value.map { it.id })
            // A page whose playlist can't be read keeps its songs and says so.
            pages.add(LibraryRoute.PlaylistD(Playlist("gone", "gone")))
            // A playlist the server cannot read: refreshing ends false, shown keeps its two songs,
            // and failed gets a message.
            refresh.refreshPlaylist("gone")
            assertEquals(false to 2, refreshing.value to shown.value.size)
            assertNotNull(failed.value)
            assertEquals(2, app.fetchPlaylistTracks(id).size)
            // An empty playlist gives an empty list.
            assertEquals(emptyList(), app.fetchPlaylistTracks(empty))
        } finally {
            listOf(id, empty).forEach { api.deletePlaylist(it) }
        }
    }

    @Test
    fun aPlaylistPlayedFromItsCardAsksToContinueWhereItWasLeft() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val songs = app.songs.value.take(3)
        val api = assertNotNull(app.subsonicApi())
        val id = assertNotNull(api.createPlaylist("resume test ${System.nanoTime()}", songs.map { it.id }))
        try {
            val playlist = api.fetchPlaylistWithTracks(id).first
            // first is the resume point the card asks about; third must name this playlist and its
            // kind.
            val asked = mutableStateOf<Triple<ResumePoint?, List<Track>, Pair<String, String>?>>(Triple(null, emptyList(), null))
            // A point at track index 1 of this playlist, saved now.
            app.resumeStore.savePoint(ResumePoint(id, "playlist", 1, 5_000L, 3, System.currentTimeMillis(), null, songs[1].id, null))
            PlaylistTileAdapter(this, app, asked)(playlist)
            withTimeout(10_000) { while (asked.value.first == null) delay(20) }
            // The card found the point and asks about continuing at track 1.
            assertEquals(1 to (id to "playlist"), asked.value.first?.trackIndex to asked.value.third)
            app.resumeStore.removePoint(id)
            // With no point saved the card plays at once, seen when app.serverCredentials becomes
            // this playlist's id and kind.
            PlaylistTileAdapter(this, app, asked)(playlist)
            withTimeout(10_000) { while (app.serverCredentials != id to "playlist") delay(20) }
        } finally {
            api.deletePlaylist(id)
        }
    }

    @Test
    fun mixingWithAPlaylistPlaysItsOtherSongsBetweenAndTheTerminalsStopMixDropsThoseToCome() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val (a, b, c) = app.songs.value.take(3)
        val api = assertNotNull(app.subsonicApi())
        val id = assertNotNull(api.createPlaylist("mix test ${System.nanoTime()}", listOf(b.id, c.id)))
        try {
            app.refreshPlaylists()
            val other = app.playlists.value.single { it.id == id }
            // A playlist id the server does not have: mixing is refused with false.
            assertFalse(app.mixWithPlaylist(listOf(a, b), other.copy(id = "none")))
            suspend fun until(check: (app.renlevo.desktop.player.DesktopPlaybackState) -> Boolean) = withTimeout(5_000) { while (!check(app.player.state.value)) delay(20) }
            assertTrue(app.mixWithPlaylist(listOf(a, b), other))
            // a stays first, and c, the playlist's song not already queued, comes between a and b.
            until { it.queue.map(Track::id) == listOf(a.id, c.id, b.id) && it.playlistMixInUpNext?.secondPlaylistName == other.name }
            // refreshQueue drops the mixed-in songs still to come, leaving a then b.
            app.player.refreshQueue()
            until { it.queue.map(Track::id) == listOf(a.id, b.id) && it.playlistMixInUpNext == null }
        } finally {
            app.player.stopPlayback()
            api.deletePlaylist(id)
        }
    }

    @Test
    fun thePlaylistPagesSortIsKeptInTheSettingsFile() = runBlocking {
        // The reference is a function taking the new order; calling it stores TITLE.
        app.playlistSortReference()(SortOrder.TITLE)
        // A new SettingsStore is made on each poll, so the check reads the stored settings, not
        // this app's copy.
        withTimeout(5_000) { while (SettingsStore().settings.playlistTrackSort != "TITLE") delay(20) }
    }

    @Test
    fun copyShareLinkCreatesAShareOnceSignedIn() = runBlocking {
        // Before signing in, sharing fails with this toast.
        CopyShareLinkTask(app, app.toasts, "none").runSuspend()
        assertEquals("Could not create a share link", app.toasts.current?.text)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        CopyShareLinkTask(app, app.toasts, app.songs.value.first().id).runSuspend()
        // Without a display there is no clipboard to copy the created link to.
        assertEquals(if (java.awt.GraphicsEnvironment.isHeadless()) "Could not copy the link" else "Link copied", app.toasts.current?.text)
    }

    @Test
    fun sharingSongsMakesOneSharePageOfThemUnderTheLabel() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val songs = app.songs.value.take(2)
        ShareTracksTask(app, "clipboard", false, "Road trip", songs).runInScope(this)
        // The toast text ends with the share page's URL after ": ".
        withTimeout(10_000) { while (app.toasts.current?.text?.startsWith("Shared 2 songs: ") != true) delay(20) }
        // Fetches that page over HTTP to check it shows the label and both titles.
        val page = java.net.URI(app.toasts.current!!.text.substringAfter(": ")).toURL().readText()
        assertTrue("Road trip" in page && songs.all { it.title in page }, page)
    }

    @Test
    fun saveToLibraryIsOfferedForAStreamingSongAndSaysWhenTheServerRefusesIt() = runBlocking {
        // Signed out, no menu item is offered.
        assertNull(SaveToLibraryMenu.createMenuItem(app.songs.value.firstOrNull()?.id ?: "1", MediaKind.SONG))
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // An id the server refuses to save; the click reports it by toast.
        assertNotNull(SaveToLibraryMenu.createMenuItem("ext-deezer-404", MediaKind.SONG)).onClick()
        withTimeout(10_000) { while (app.toasts.current?.text != "Couldn't save to your library") delay(20) }
    }

    @Test
    fun refreshingAMixAsksTheControlPlaylistForANewTakeOfItsKind() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val api = assertNotNull(app.subsonicApi())
        val mix = assertNotNull(api.createPlaylist("Mix: Refresh ${System.nanoTime()}"))
        // The comment carries a dailymix line, the kind the refresh below asks for.
        api.updatePlaylist(mix, "Made for you\nnb1:dailymix:jazz:demo:ready:0", null, emptyList(), emptyList())
        // Playlists whose comment CommentRules reads as a control command.
        suspend fun controls() = api.fetchPlaylists().filter { CommentRules.isControlCommand(it.comment) }
        try {
            // Run twice: still one control playlist and one reroll line for dailymix must result.
            repeat(2) {
                app.refreshPlaylists()
                app.mixSeedsState().value = app.playlists.value
                RefreshRecommendationsJob(api, app, "dailymix")(this)
            }
            val control = controls().single()
            assertEquals(1, control.comment.orEmpty().lines().count { it.startsWith("nb1:cmd:reroll:dailymix:") })
            // The control playlist also joins the mix seeds.
            assertTrue(app.mixSeedsState().value.any { it.id == control.id })
        } finally {
            (controls().map { it.id } + mix).forEach { api.deletePlaylist(it) }
        }
    }
}
