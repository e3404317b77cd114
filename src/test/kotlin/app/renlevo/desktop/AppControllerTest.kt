/*
 * Drives AppController end to end against the test server. It covers pairing and sign-in, library
 * loading, playback and queue edits, the sleep timer with crossfade, and stars and ratings, also
 * while the server is away. It also covers quick-play modes, remote commands, search, previews,
 * Song Path, radio, restarts, resume points, waveforms, downloads and cache eviction. Background
 * work is checked through waitFor, which polls every 50 ms for up to 15 s. Tests that change
 * stored settings or server stars put them back before they end, and stop halts the player and
 * cancels the scope after each test.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.android.api.Blocking
import app.renlevo.android.api.ReachabilityMonitor
import app.renlevo.android.model.CrossfadeSettings
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.RemoteReply
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SettingValue
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.ChoiceRegistry
import app.renlevo.desktop.data.ServerConfigStore
import app.renlevo.desktop.scenes.PlaylistMenuFactory
import app.renlevo.desktop.scenes.PreviewMenuAction
import app.renlevo.desktop.scenes.PlayMode
import app.renlevo.desktop.scenes.SongPathHost
import app.renlevo.android.model.TrackShuffler
import app.renlevo.android.model.SearchOutcome
import app.renlevo.desktop.data.ServerStore
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.data.WindowFrameStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.mutableStateOf
import app.renlevo.desktop.data.ResumePoint
import app.renlevo.desktop.data.ResumeStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The view model against the test music server ($RENLEVO_TEST_SERVER, demo/demo). */
class AppControllerTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val config = ServerConfig(baseUrl = server, username = "demo", password = "demo")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() {
        // The player is stopped first, while the scope it was started from is still live.
        app.player.stopPlayback()
        scope.cancel()
    }

    /**
     * A timeout throws TimeoutCancellationException out of withTimeout. The message what is
     * therefore reported only when check turns false again between the loop and the final
     * assertTrue.
     */
    private suspend fun waitFor(what: String, check: () -> Boolean) =
        withTimeout(15_000) { while (!check()) delay(50) }.also { assertTrue(check(), what) }

    @Test
    fun thePairingFormHearsWhyASignInIsRefused() = runBlocking {
        // connect reports refusals through pairingHint rather than by throwing, so each case waits
        // for its hint text: first an empty address, then a wrong password. Neither leaves a
        // serverConfig behind.
        app.connect(PairingFormState(serverUrl = "", username = "demo", password = "demo"))
        waitFor("an empty address is refused") { app.pairingHint.value?.contains("not a valid server address") == true }
        app.connect(PairingFormState(serverUrl = server, username = "demo", password = "wrong"))
        waitFor("a wrong password is refused") { app.pairingHint.value == "Wrong username or password." }
        assertNull(app.serverConfig.value)
    }

    @Test
    fun signInLoadsTheLibraryAndAWrongPasswordDoesNot() = runBlocking {
        // A refused sign-in leaves no session behind, only an error to show.
        assertFalse(app.switchSession(config.copy(password = "wrong")))
        assertNull(app.serverConfig.value)
        assertNotNull(app.errorFlow.value)

        assertTrue(app.switchSession(config))
        assertEquals(config, app.serverConfig.value)
        // These lists are read right after switchSession returns, so it finishes loading artists,
        // albums, songs and genres before returning.
        assertTrue(app.artists.value.isNotEmpty(), "artists")
        assertTrue(app.albumsBySort.value.values.any { it.isNotEmpty() }, "albums")
        assertTrue(app.songs.value.isNotEmpty(), "songs")
        assertTrue(app.genres.value.isNotEmpty(), "genres")

        val api = assertNotNull(app.subsonicApi())
        // System.nanoTime gives the playlist a different name on each run. createPlaylist returns
        // the new id or null, and null fails the test.
        val id = assertNotNull(api.createPlaylist("vm test ${System.nanoTime()}", listOf(app.songs.value.first().id)))
        // The playlist was made through the API directly, so playlists is refreshed by hand, while
        // removePlaylist updates playlists on its own.
        app.refreshPlaylists()
        assertTrue(app.playlists.value.any { it.id == id }, "playlists")
        assertEquals(listOf(app.songs.value.first().id), app.fetchPlaylistTracks(id).map { it.id })
        app.removePlaylist(id)
        assertFalse(app.playlists.value.any { it.id == id })
    }

    @Test
    fun anAlbumPlaysFromTheServerAndSongsGoNextOrLast() = runBlocking {
        assertTrue(app.switchSession(config))
        val album = app.albumsBySort.value.values.first { it.isNotEmpty() }.first()
        // loadAlbum returns a pair whose second part is the album's tracks, or null, which fails
        // the test.
        val tracks = assertNotNull(app.loadAlbum(album.id)).second
        app.playTracks(tracks, 0)
        assertEquals(tracks.map { it.id }, app.player.state.value.queue.map { it.id })
        // A live position past 300 ms shows the audio is actually advancing, not just that
        // isPlaying was set.
        waitFor("the first track plays and its position advances") {
            app.player.state.value.isPlaying && app.player.livePositionMs() > 300
        }

        val other = app.songs.value.first { it.albumId != album.id }
        // queueNext puts the song right after the current one and queueList appends it. The same
        // id therefore shows at index 1 and at the end, and the queue grows by two. Each call
        // posts its own toast.
        app.queueNext(listOf(other))
        assertEquals("1 song will play next", app.toasts.current?.text)
        app.queueList(listOf(other))
        assertEquals("Added 1 song to queue", app.toasts.current?.text)
        val queue = app.player.state.value.queue.map { it.id }
        assertEquals(other.id, queue[1])
        assertEquals(other.id, queue.last())
        assertEquals(tracks.size + 2, queue.size)
    }

    @Test
    fun theEndOfTrackSleepTimerOutlastsAPauseAndPausesTheNextTrack() = runBlocking {
        assertTrue(app.switchSession(config))
        val album = app.albumsBySort.value.values.first { it.isNotEmpty() }.first { it.songCount?.let { n -> n > 1 } == true }
        app.playTracks(assertNotNull(app.loadAlbum(album.id)).second, 0)
        waitFor("the first track plays") { app.player.state.value.isPlaying && app.player.state.value.durationMs > 0 }
        // The timer armed by sleepAfterCurrentTrack survives a 300 ms pause. After resuming, a
        // seek to 300 ms before the end lets the track finish.
        app.sleepAfterCurrentTrack()
        app.player.togglePlayback(false)
        delay(300)
        assertTrue(app.sleepTimerActive.value, "a pause does not end the timer")
        app.player.togglePlayback(true)
        app.player.seekTo(app.player.state.value.durationMs - 300)
        // The timer clears when index 1 loads, and a further second confirms the new track was not
        // started.
        waitFor("the next track comes and the timer ends") { app.player.state.value.index == 1 && !app.sleepTimerActive.value }
        delay(1_000)
        assertFalse(app.player.state.value.isPlaying, "the next track stays paused")
    }

    @Test
    fun withCrossfadeOnTheEndOfTrackSleepTimerLetsTheSongEndWithoutAFade() = runBlocking {
        assertTrue(app.switchSession(config))
        // The seek below lands 3.4 s before the end, 0.4 s ahead of the last 3 s that this
        // crossfade would cover.
        app.player.crossfadeSettings = CrossfadeSettings(enabled = true, seconds = 3f)
        // The song is at least 10 s long, so a seek 3.4 s before its end stays well inside the
        // track.
        val first = app.songs.value.first { (it.duration ?: 0) >= 10 }
        app.playTracks(listOf(first, app.songs.value.first { it.albumId != first.albumId }), 0)
        waitFor("the first track plays") { app.player.state.value.isPlaying && app.player.state.value.durationMs > 0 }
        app.sleepAfterCurrentTrack()
        app.player.seekTo(app.player.state.value.durationMs - 3_400)
        var faded = false
        // heldTailSource is sampled on every poll. Any non-null reading means the first track's
        // tail was kept playing, and faded stays true from then on.
        waitFor("the next track comes and the timer ends") { faded = faded || app.player.heldTailSource != null; app.player.state.value.index == 1 && !app.sleepTimerActive.value }
        assertFalse(faded, "no crossfade plays the first track's tail into the next")
    }

    @Test
    fun aStarAndARatingReachTheServer() = runBlocking {
        assertTrue(app.switchSession(config))
        val track = app.songs.value.first()
        val api = assertNotNull(app.subsonicApi())
        val before = app.isTrackFavorite(track)
        // toggleTrackFavorite returns a Job, and join waits for it, so the server's list below
        // already reflects the change.
        app.toggleTrackFavorite(track).join()
        assertEquals(!before, app.isTrackFavorite(track))
        assertEquals(!before, api.search(ids = emptyList()).tracks.any { it.id == track.id })

        // rate updates ratingOverrides at once. The server's userRating is polled every 100 ms for
        // up to 10 s until it reads 4.
        app.rate(track.id, 4)
        assertEquals(4, app.ratingOverrides.value.ratingFor(track.id))
        withTimeout(10_000) { while (api.loadTrack(track.id).userRating != 4) delay(100) }
        app.toggleTrackFavorite(track).join() // the server's stars as they were, for the other tests
    }

    @Test
    fun aStarGivenWhileTheServerIsAwayShowsAtOnceAndReachesItOnceItIsBack() = runBlocking {
        app.start()
        assertTrue(app.switchSession(config))
        val api = assertNotNull(app.subsonicApi())
        // A track not yet starred is picked, so the toggle below stars it and the last toggle
        // unstars it again.
        val track = app.songs.value.first { !app.isTrackFavorite(it) }
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens on the
        // address built from it.
        val gone = config.copy(baseUrl = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
        // The server's origin refuses: the view model's requests fail and the monitor marks it away.
        app.publishConfig(config.copy(localUrl = gone.baseUrl))
        // With localUrl and the API both aimed at the closed port, the star cannot reach the
        // server and is held in favoriteQueue.
        app.attachApi(app.createApi(gone))
        app.toggleTrackFavorite(track).join()
        assertTrue(app.isTrackFavorite(track) && app.favoriteQueue.hasPendingFavorites)
        // Requests still under way to the server's own address may answer first and end the streak.
        withTimeout(15_000) { while (!ReachabilityMonitor.unreachableFlow.value) runCatching { app.createApi(gone).ping() } }
        app.attachApi(api)
        // The real API is back but the server is still marked away, so the server does not have
        // the star yet.
        assertTrue(track.id !in api.search().tracks.map { it.id })
        // Restoring the config and a successful ping end the away state, and the pending star is
        // then sent.
        app.publishConfig(config)
        api.ping()
        waitFor("the kept star reaches the server") { !app.favoriteQueue.hasPendingFavorites }
        assertTrue(track.id in api.search().tracks.map { it.id })
        app.toggleTrackFavorite(track).join()
    }

    @Test
    fun quickPlayPlaysAShuffleMixARandomAlbumAndTheFavorites() = runBlocking {
        assertTrue(app.switchSession(config))
        // Random Album and Favorites are checked as soon as runSuspend returns, whereas the
        // Shuffle Mix queue is polled.
        suspend fun play(mode: PlayMode) = PlayModeStarter(mode, app, TrackShuffler).runSuspend()
        play(PlayMode.SHUFFLE_MIX)
        // A Shuffle Mix holds between 1 and 100 songs, every one from the loaded library.
        waitFor("a Shuffle Mix of the library's songs plays") { app.player.state.value.queue.let { q -> q.isNotEmpty() && q.size <= 100 && q.all { t -> app.songs.value.any { it.id == t.id } } } }
        play(PlayMode.RANDOM_ALBUM)
        assertEquals(1, app.player.state.value.queue.map { it.albumId }.distinct().size)
        val track = app.songs.value.first()
        val starredBefore = app.isTrackFavorite(track)
        // The track is starred only if it was not already, and in that case finally unstars it
        // again.
        if (!starredBefore) app.toggleTrackFavorite(track).join()
        try {
            play(PlayMode.FAVORITES)
            // Favorites plays exactly the set that starredForCatchUp returns, in any order.
            assertEquals(app.starredForCatchUp().map { it.id }.toSet(), app.player.state.value.queue.map { it.id }.toSet())
            assertTrue(app.player.state.value.queue.any { it.id == track.id })
        } finally {
            if (!starredBefore) app.toggleTrackFavorite(track).join()
        }
    }

    @Test
    fun startInstantMixPlaysTheSongThenSongsLikeIt() = runBlocking {
        assertTrue(app.switchSession(config))
        waitFor("the songs load") { app.songs.value.isNotEmpty() }
        val seed = app.songs.value.first { it.title == "Duty Cycle" }
        app.startInstantMix(seed)
        // The mix must start with the seed and hold more than one song, with no id repeated.
        waitFor("the mix plays from the song") { app.player.state.value.queue.let { it.firstOrNull()?.id == seed.id && it.size > 1 } }
        val mix = app.player.state.value.queue.map { it.id }
        assertEquals(mix.distinct(), mix)
    }

    @Test
    fun aRemoteCommandPlaysAnArtistOrSaysWhyNot() = runBlocking {
        // With no session yet, a remote request is answered at once with status unavailable.
        assertTrue("\"status\":\"unavailable\"" in app.handleRemoteRequest("renlevo://play/artist?name=Anyone"))
        // A command the program was started with waits for the sign-in.
        val replies = mutableListOf<RemoteReply>()
        // The reply arrives only through the callback, so no reply after 300 ms shows the command
        // is being held.
        app.openDeepLink(DeepLinkAction.PlayArtist("Square Circle", shuffle = false)) { replies += it }
        delay(300)
        assertTrue(replies.isEmpty(), "$replies")
        assertTrue(app.switchSession(config))
        // singleOrNull makes sure the held command ran once, not twice, and replied ok.
        waitFor("the command runs once signed in") { replies.singleOrNull()?.isOk == true }
        assertTrue(app.player.state.value.queue.isNotEmpty())
        assertTrue("\"status\":\"not-found\"" in app.handleRemoteRequest("renlevo://play/artist?name=NoSuchArtist"))
        // An artist plays newest album first.
        assertTrue("\"status\":\"ok\"" in app.handleRemoteRequest(DeepLinkAction.PlayArtist("The Sine Waves", shuffle = false).toUrl()))
        val years = app.player.state.value.queue.map { it.year }
        // Missing years count as 0. Needing more than one distinct year keeps the order check from
        // passing on a single album.
        assertEquals(years.sortedByDescending { it ?: 0 }, years)
        assertTrue(years.distinct().size > 1, "$years")
        // A search opens Search on the query.
        val found = app.handleRemoteRequest(DeepLinkAction.Search("tide").toUrl())
        assertTrue("\"status\":\"ok\"" in found, found)
        // The remote search sets the destination and the pending query together, which opens
        // Search on tide.
        assertEquals(NavDestination.SEARCH to "tide", app.destination.value to app.pendingSearchQuery.value)
    }

    @Test
    fun aSearchsArtistAndYearFieldsKeepThatArtistsAlbumAndSongsOfThatYear() = runBlocking {
        assertTrue(app.switchSession(config))
        // The artist: and year: fields narrow both lists, to that artist's album from that year
        // and songs from that year.
        val found = app.searchLibrary(app.api!!, "artist:sine year:2021")
        assertEquals(listOf("High Tide"), found.albums.map { it.name })
        assertEquals(setOf("Spring Tide", "Storm Surge"), found.tracks.map { it.title }.toSet())
    }

    @Test
    fun inOfflineModeSearchFindsTheSongsAtHand() = runBlocking {
        assertTrue(app.switchSession(config))
        waitFor("the songs load") { app.songs.value.isNotEmpty() }
        app.settingsStore.update { it.copy(offlineOnly = true) }
        // What Offline Mode keeps off the network is refused before any request (OfflineModeCollector).
        Blocking.setBlocked(true)
        try {
            // setSearchQuery sets the text and search runs it. Results arrive in searchResults
            // later, so they are polled.
            app.setSearchQuery("pulse")
            app.search()
            waitFor("the album and its songs are found") { app.searchResults.value?.let { r -> r.albums.map { it.name } == listOf("Pulse Width") && r.tracks.map { it.title }.toSet() == setOf("Duty Cycle", "Edge Trigger", "Clock Divider") } == true }
        } finally {
            // The network block and offlineOnly are both undone in finally, so later tests reach
            // the server.
            Blocking.setBlocked(false)
            app.settingsStore.update { it.copy(offlineOnly = false) }
        }
    }

    @Test
    fun aSongPreviewFromTheSongMenuPausesTheQueueAndStops() = runBlocking {
        // The stored server config is deleted before start, so start has no saved sign-in to pick
        // up.
        app.serverConfigStore.deleteServerConfig()
        app.start()
        assertTrue(app.switchSession(config))
        // Two songs over 5 s are taken, one to queue and one to preview, and the destructuring
        // fails if fewer exist.
        val (playing, previewed) = app.songs.value.filter { (it.duration ?: 0) > 5 }.take(2)
        app.playTracks(listOf(playing), 0)
        waitFor("the queue plays") { app.player.state.value.isPlaying }
        // createPreviewItem builds the menu item for the song's current state: Preview while it is
        // not previewing, Stop Preview while it is.
        val preview = assertNotNull(PreviewMenuAction.createPreviewItem(previewed))
        assertEquals("Preview", preview.label)
        preview.onClick()
        waitFor("the queue pauses for the preview") { !app.player.state.value.isPlaying }
        delay(1_500)
        // sessionState holds the previewed song's id while the preview plays, and null once it
        // stops.
        assertEquals(previewed.id, app.songPreviewer.sessionState, "the preview deck still plays")
        val stop = assertNotNull(PreviewMenuAction.createPreviewItem(previewed))
        assertEquals("Stop Preview", stop.label)
        stop.onClick()
        waitFor("the preview stops and the queue plays on") { app.songPreviewer.sessionState == null && app.player.state.value.isPlaying }
        app.setActive(false)
    }

    @Test
    fun withKeepStreamedSongsOnThePlayingSongDownloadsItself() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        // keepStreamedSongs saves the playing song to disk with no download request, and marks its
        // record autoCached. The setting is switched off again in finally.
        app.settingsStore.update { it.copy(playback = it.playback.copy(keepStreamedSongs = true)) }
        try {
            app.start()
            assertTrue(app.switchSession(config))
            // A song not already on disk is picked, so the saved file can only come from playback.
            val song = app.songs.value.first { !app.downloads.isDownloaded(it.id) }
            app.playTracks(listOf(song), 0)
            waitFor("the playing song is kept on disk") { app.downloads.localFile(song.id) != null }
            assertTrue(app.downloads.records.value.single { it.trackId == song.id }.autoCached)
            app.downloads.deleteDownload(song.id)
        } finally {
            app.settingsStore.update { it.copy(playback = it.playback.copy(keepStreamedSongs = false)) }
            app.setActive(false)
        }
    }

    @Test
    fun songPathToHereAndSongPathToFindAPathFromTheSongMenu() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        app.start()
        assertTrue(app.switchSession(config))
        val (playing, here) = app.songs.value.let { it.first() to it.last() }
        // The Song Path to… item may be null at first, so it is polled. Song Path to here stays
        // null while nothing plays.
        waitFor("the song menu offers Song Path to…") { PlaylistMenuFactory.createSongPathItem(here) != null }
        assertNull(PlaylistMenuFactory.createSongPathHereItem(here), "nothing plays yet")
        app.playTracks(listOf(playing), 0)
        assertNotNull(PlaylistMenuFactory.createSongPathHereItem(here)).onClick()
        // songPath holds a pair whose second part is the planner, and its outcome turns Found once
        // the search ends.
        val planner = assertNotNull(app.songPath.value).second
        waitFor("a path from the playing song to here") { planner.state.value.outcome is SearchOutcome.Found }
        val path = (planner.state.value.outcome as SearchOutcome.Found).path
        // The path must have more than two songs and include both the playing song and here.
        assertTrue(path.size > 2 && playing.id in path.map { it.id } && here.id in path.map { it.id }, "$path")
        // The sheet is opaque: the page under it (white here) does not show through its rows.
        val sheet = androidx.compose.ui.ImageComposeScene(800, 600) { RenleVoDesktopTheme {
            androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.White))
            SongPathHost(app)
        } }
        val pixel = try { org.jetbrains.skia.Bitmap.makeFromImage(sheet.render()).getColor(175, 300) } finally { sheet.close() }
        // getColor gives an ARGB int whose low byte is blue. White reads 0xFF there, so a value
        // under 0x80 means the sheet covers the page at that point.
        assertTrue((pixel and 0xFF) < 0x80, "the page shows through the sheet: ${Integer.toHexString(pixel)}")

        assertNotNull(PlaylistMenuFactory.createSongPathItem(here)).onClick()
        val to = assertNotNull(app.songPath.value).second
        // Song Path to… opens with no destination. After setDestination, search has a Found
        // outcome as soon as it returns.
        assertNull(to.state.value.destination, "Song Path to… asks for the song it ends on")
        to.setDestination(playing)
        to.search()
        assertTrue(to.state.value.outcome is SearchOutcome.Found, "${to.state.value.outcome}")
        app.setActive(false)
    }

    @Test
    fun randomAlbumRadioPlaysAnAlbumAndAnotherWhenTheQueueRunsOut() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        app.start()
        assertTrue(app.switchSession(config))
        // The radio fills the queue with one album. Playing its last index makes the radio append
        // another album, seen as the queue growing.
        app.randomAlbumRadio.start()
        waitFor("an album plays") { app.randomAlbumRadio.activeFlow.value && app.player.state.value.isPlaying }
        val first = app.player.state.value.queue
        assertEquals(1, first.map { it.albumId }.distinct().size)
        app.player.playIndex(first.lastIndex)
        waitFor("another album follows its last song") { app.player.state.value.queue.size > first.size }
        app.randomAlbumRadio.stop()
        app.setActive(false)
    }

    @Test
    fun withPlayTheArtistsNextAlbumOnTheNextAlbumFollows() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        app.settingsStore.update { it.copy(continueWithNextAlbum = true) }
        try {
            app.start()
            assertTrue(app.switchSession(config))
            val sine = app.artists.value.single { it.name == "The Sine Waves" }
            val albums = app.loadArtistAlbums(sine.id).albums
            val lowTide = assertNotNull(app.loadAlbum(albums.single { it.name == "Low Tide" }.id)).second
            val highTide = assertNotNull(app.loadAlbum(albums.single { it.name == "High Tide" }.id)).second
            app.playTracks(lowTide, 0)
            // The queue must become exactly Low Tide followed by High Tide, the artist's next
            // album, with nothing else added.
            waitFor("High Tide (2021) follows Low Tide (2019)") { app.player.state.value.queue.map { it.id } == (lowTide + highTide).map { it.id } }
        } finally {
            app.settingsStore.update { it.copy(continueWithNextAlbum = false) }
            app.setActive(false)
        }
    }

    @Test
    fun aRestartKeepsTheQueueItsPlaceTheRepeatModeAndTheVolume() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        app.start()
        assertTrue(app.switchSession(config))
        val album = app.albumsBySort.value.values.first { it.isNotEmpty() }.first { it.songCount?.let { n -> n > 1 } == true }
        val tracks = assertNotNull(app.loadAlbum(album.id)).second
        app.playTracks(tracks, 1)
        // A duration over 3 s makes the seek to 2.5 s land inside the track.
        waitFor("the second track plays") { app.player.state.value.isPlaying && app.player.state.value.durationMs > 3_000 }
        app.player.seekTo(2_500)
        app.player.setRepeatMode(RepeatMode.ALL)
        app.player.setVolume(0.35f)
        waitFor("the position is reached") { app.player.livePositionMs() >= 2_500 }
        app.player.pausePlayback()
        // A new SettingsStore reads the stored settings, so polling it shows the volume has been
        // stored.
        waitFor("the volume is saved") { SettingsStore().state.value.outputVolume == 0.35f }
        app.setActive(false)
        app.player.stopPlayback()

        // A second controller on its own scope starts as the next launch would, from what the
        // first one saved.
        val scope2 = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val next = AppController(scope2).also(heldForTheRun::add)
        try {
            next.start()
            // The volume is back as soon as start returns, before any sign-in.
            assertEquals(0.35f, next.player.volume.value)
            assertTrue(next.switchSession(config))
            // resumeSession restores the queue, index and repeat mode, all paused. The position
            // check allows 2 to 4 s around the 2.5 s seek.
            next.resumeSession()
            val state = next.player.state.value
            assertEquals(tracks.map { it.id } to 1, state.queue.map { it.id } to state.index)
            assertEquals(RepeatMode.ALL, state.repeatMode)
            assertFalse(state.isPlaying)
            waitFor("the paused song is where it was") { next.player.livePositionMs() in 2_000..4_000 }
            delay(1_000)
            // After a second, the queue file's saved position is checked against the same window.
            assertTrue(next.queueFile.loadQueue().positionMs in 2_000..4_000, "the restored queue is saved again where it was")
        } finally {
            // Volume goes back to 1 with 500 ms to be stored, so later runs do not start at 0.35.
            // scope2 is cancelled here because stop cancels only scope.
            next.player.setVolume(1f)
            delay(500)
            next.setActive(false)
            next.player.stopPlayback()
            scope2.cancel()
        }
    }

    @Test
    fun aQuitMidSongSavesThePlaceBetweenTheFiveSecondBeats() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        app.start()
        assertTrue(app.switchSession(config))
        // The song is at least 8 s long, so it is still playing when checked past 3 s.
        app.playTracks(listOf(app.songs.value.first { (it.duration ?: 0) >= 8 }))
        waitFor("the song plays past 3 s") { app.player.livePositionMs() >= 3_000 }
        // The window's quit (Ctrl+Q, the tray's and the media controls' Quit).
        val application = object : androidx.compose.ui.window.ApplicationScope { override fun exitApplication() {} }
        saveFrameAndExit(app, application, androidx.compose.ui.window.WindowState(), WindowFrameStore(Files.createTempDirectory("renlevo-frame")))
        val at = app.player.livePositionMs()
        val saved = app.queueFile.loadQueue().positionMs
        app.player.stopPlayback()
        // The saved position may lag the live one by at most 1 s. A save only at the five-second
        // beats could lag by up to 5 s.
        assertTrue(at - saved in 0..1_000, "saved at $saved ms while playing at $at ms")
    }

    @Test
    fun theSignInAndTheServerBookOutliveARestart() = runBlocking {
        val dir = Files.createTempDirectory("renlevo-servers")
        // Each store is made fresh on the same temp directory and reads back what another instance
        // wrote, as a restart would.
        ServerConfigStore(dir).saveServerConfig(config)
        ServerStore(dir).upsertServer(config)
        assertEquals(config, ServerConfigStore(dir).loadServerConfig())
        assertEquals(listOf(config), ServerStore(dir).loadServers().map { it.config })
    }

    @Test
    fun anAlbumLeftPartwayIsOfferedWhereItWasLeftAndStartOverForgetsIt() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        app.start()
        assertTrue(app.switchSession(config))
        val album = app.albumsBySort.value.values.first { it.isNotEmpty() }.first { it.songCount?.let { n -> n > 2 } == true }
        val tracks = assertNotNull(app.loadAlbum(album.id)).second
        // playCollection with kind album and start index 1 records a resume point, which is polled
        // in ResumeStore until its trackIndex is 1.
        app.playCollection(album.id, "album", tracks, 1)
        withTimeout(15_000) { while (ResumeStore().loadPoint(album.id)?.trackIndex != 1) delay(50) }
        app.player.stopPlayback()
        waitFor("playback stops") { !app.player.state.value.isPlaying }
        delay(500)
        var offered: ResumePoint? = null
        // offerResume passes the stored point to the callback when there is one, and here it names
        // the second track.
        offerResume(app, album, tracks) { offered = it.first }
        assertEquals(tracks[1].id, offered?.trackId)

        // ResumePointRemoval is run in this scope and deletes the stored point for the album.
        ResumePointRemoval(app, album.id to "album")(this)
        assertNull(ResumeStore().loadPoint(album.id))
        // With nothing stored, offerResume must not call back and instead plays the album from its
        // first song.
        offerResume(app, album, tracks) { fail("nothing is left to offer") }
        waitFor("the album plays from its first song") { app.player.state.value.let { it.queue.map { t -> t.id } == tracks.map { t -> t.id } && it.index == 0 } }
        app.setActive(false)
    }

    @Test
    fun withTheWaveformScrubberTheDownloadedSongsWaveformIsDrawn() = runBlocking {
        app.serverConfigStore.deleteServerConfig()
        app.start()
        assertTrue(app.switchSession(config))
        val song = app.songs.value.first()
        // The song is downloaded first, since the waveform is drawn from the local file, and
        // finally deletes it.
        app.downloads.downloadTrack(song)
        try {
            // This is a hand-made ProduceStateScope: its value is a plain mutableStateOf and its
            // coroutine context comes from runBlocking. awaitDispose suspends forever, so producer
            // must finish without reaching it or the test hangs.
            val state = object : ProduceStateScope<List<Float>?>, MutableState<List<Float>?> by mutableStateOf(null), CoroutineScope by this {
                override suspend fun awaitDispose(onDispose: () -> Unit): Nothing = awaitCancellation()
            }
            WaveformProducer(song, mutableStateOf(app.player.state.value), app).producer(state)
            // More than ten bars above 0.1 show the peaks came from the song's audio.
            assertTrue(state.value.orEmpty().count { it > 0.1f } > 10, "the bars of the song's peaks")
        } finally {
            app.downloads.deleteDownload(song.id)
            app.setActive(false)
        }
    }

    @Test
    fun aDownloadAsksForTheDownloadQualityOfItsRow() = runBlocking {
        // A front to the music server that notes each request it hands on.
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        // An HttpServer on a free local port forwards each request to the test server with its
        // method, its body and every header except Host. It records each request URI in asked.
        val front = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                asked += ex.requestURI.toString()
                val c = java.net.URI(server + ex.requestURI).toURL().openConnection() as java.net.HttpURLConnection
                c.requestMethod = ex.requestMethod
                ex.requestHeaders.forEach { (k, v) -> if (k != "Host") c.setRequestProperty(k, v.joinToString()) }
                ex.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b) } }
                // Responses of 400 and up are read from errorStream, and a missing stream becomes
                // an empty body.
                val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                // Transfer-Encoding and Content-Length are left out because sendResponseHeaders
                // sets the length from body.size, with -1 meaning no body.
                c.headerFields.forEach { (k, v) -> if (k != null && k != "Transfer-Encoding" && k != "Content-Length") ex.responseHeaders[k] = v }
                ex.sendResponseHeaders(c.responseCode, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val was = app.settingsStore.state.value.quality
        // Settings › Playback › Download quality writes its code.
        ChoiceRegistry(app.settingsStore).saveAll(mapOf("p.download" to SettingValue.TextValue("mp3_192"))).flush()
        val songs = mutableListOf<Track>()
        try {
            // The session is aimed at the forwarding server's port, so every request it makes is
            // recorded.
            assertTrue(app.switchSession(config.copy(baseUrl = "http://127.0.0.1:${front.address.port}")))
            listOf("mp3", "flac").mapTo(songs) { suffix -> app.songs.value.first { it.suffix == suffix && !app.downloads.isDownloaded(it.id) } }
            assertEquals(2, app.downloads.downloadTracks(songs))
            // single fails if a song was streamed more than once or not at all.
            val (mp3, flac) = songs.map { song -> asked.single { it.startsWith("/rest/stream?") && "id=${song.id}" in it } }
            // With mp3_192, the mp3 is asked for with maxBitRate=192 and format=mp3, while the
            // flac is asked for as format=flac with no bit rate.
            assertTrue(mp3.endsWith("&id=${songs[0].id}&maxBitRate=192&format=mp3"), mp3)
            assertTrue(flac.endsWith("&id=${songs[1].id}&format=flac"), flac)
        } finally {
            songs.forEach { app.downloads.deleteDownload(it.id) }
            app.settingsStore.update { it.copy(quality = was) }
            app.setActive(false)
            front.stop(0)
        }
    }

    @Test
    fun pastTheSavedCacheLimitTheOldestKeptStreamedSongIsEvictedAndADownloadStays() = runBlocking {
        val was = app.settingsStore.state.value.library
        val songs = mutableListOf<Track>()
        try {
            assertTrue(app.switchSession(config))
            // The mp3s share one bit rate, so the longest song is the largest copy and the shortest the smallest.
            val mp3s = app.songs.value.filter { it.suffix == "mp3" && !app.downloads.isDownloaded(it.id) }.sortedBy { it.duration }
            // In duration order, manual is the second shortest mp3, older the longest and newer
            // the shortest.
            val (manual, older, newer) = listOf(mp3s[1], mp3s.last(), mp3s.first()).also(songs::addAll)
            assertEquals(1, app.downloads.downloadTrack(manual))
            // isAuto marks older as a kept streamed copy, unlike manual.
            assertEquals(1, app.downloads.downloadTrack(older, isAuto = true))
            val olderFile = assertNotNull(app.downloads.localFile(older.id))
            // The limit is what the downloads take now: the newer copy passes it, and evicting the larger older one makes room.
            app.settingsStore.update { it.copy(library = it.library.copy(cacheSizeLimitBytes = app.downloads.records.value.sumOf { r -> r.sizeBytes })) }
            assertEquals(1, app.downloads.downloadTrack(newer, isAuto = true))
            // Only the automatic older copy is evicted. The manual download stays, records hold
            // manual then newer, and older's file is gone from disk.
            assertEquals(listOf(manual.id, newer.id), app.downloads.records.value.map { it.trackId })
            assertFalse(Files.exists(olderFile))
        } finally {
            songs.forEach { app.downloads.deleteDownload(it.id) }
            app.settingsStore.update { it.copy(library = was) }
            app.setActive(false)
        }
    }
}
