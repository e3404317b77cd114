/*
 * Drives PlayerController from start to finish. Most tests play short generated WAV files through
 * libVLC's dummy audio output; the rest use FourMinuteEngine, which records what it opens and the
 * gains it receives. Playback runs on the test's own scope, so each test polls the state with
 * waitFor until the expected change shows, then stops and cancels the scope. Together the tests
 * cover queue end and repeat, smart shuffle suggestions and their Up Next mark, crossfade and
 * gapless handoff, stale positions, reopening after a stream error, time-of-day mixes, ReplayGain
 * and listen-together queue inserts.
 */
package app.renlevo.desktop.player

import androidx.compose.ui.semantics.getAllSemanticsNodes
import app.renlevo.android.api.MixPlaylist
import app.renlevo.android.model.CommentText
import app.renlevo.android.model.MixForNowSession
import app.renlevo.android.model.MixResolver
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ShuffleMode
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PlayerControllerTest {
    /**
     * Polls every 20 ms and fails with the description once 15 s have passed; the check runs once
     * before the deadline is first tested.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting until $what")
            Thread.sleep(20)
        }
    }

    /** A player over libVLC's silent output that streams each track from its file in [files]. */
    private fun filePlayer(
        scope: CoroutineScope, files: Map<String, java.io.File>, urlResolver: suspend (Track, String) -> String = { _, url -> url },
    ) = PlayerController(
        scope,
        streamUrlFor = { "file://" + files.getValue(it.id).absolutePath },
        urlResolver = urlResolver,
        engineFactory = { VlcPlayer.create().apply { setOutput("adummy", null) } },
    ).also(heldForTheRun::add)

    @Test
    fun playsTheQueueThroughLibVlc() {
        // a lasts 3 s and b 1 s, so seeking a to 2 s leaves about a second before b starts.
        val files = mapOf("a" to sineWav(3.0), "b" to sineWav(1.0))
        val tracks = listOf(Track("a", "First"), Track("b", "Second"))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = filePlayer(scope, files)
        player.startSession(tracks, 0)
        // A position above 300 ms shows the engine really plays, not just that the flag is set.
        waitFor("the position advances") { player.state.value.isPlaying && player.livePositionMs() > 300 }
        player.pausePlayback()
        waitFor("it pauses") { !player.state.value.isPlaying }
        player.seekTo(2_000)
        player.togglePlayback()
        waitFor("the first track ends and the second plays") { player.state.value.index == 1 }
        assertEquals("b", player.state.value.currentTrack?.id)
        waitFor("the queue ends") { player.state.value.reachedEndOfQueue && !player.state.value.isPlaying }
        // Once the queue has ended, skipBack starts the first track playing again.
        player.skipBack()
        waitFor("the first track plays again") { player.state.value.index == 0 && player.state.value.isPlaying }
        // One cycle turns on repeat all here. Seeking to 2.7 s of a 3 s track brings its end, and
        // soon after b's, quickly.
        player.cycleRepeat()
        player.seekTo(2_700)
        waitFor("with repeat all, the queue starts over after the last track") {
            player.state.value.index == 1 && player.state.value.isPlaying
        }
        waitFor("back to the first") { player.state.value.index == 0 && player.state.value.isPlaying }
        player.toggleShuffle()
        assertEquals("a", player.state.value.currentTrack?.id, "shuffling keeps the playing track")
        assertTrue(player.state.value.shuffleMode.isOn)
        player.stopPlayback()
        scope.cancel()
    }

    @Test
    fun smartShuffleSuggestsASongLikeThePlayingOneAfterItAndMarksIt() {
        val wav = sineWav(30.0)
        val tracks = (1..4).map { Track("t$it", "Song $it") }
        val suggestion = Track("s", "Like Song")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(
            scope,
            streamUrlFor = { "file://" + wav.absolutePath },
            engineFactory = { VlcPlayer.create().apply { setOutput("adummy", null) } },
        ).also(heldForTheRun::add)
        val seeds = mutableListOf<String>()
        // The fetcher records each seed id and returns a track already in the queue together with
        // the suggestion.
        player.smartShuffleController.setFetcher { seed -> seeds += seed.id; listOf(tracks[0], suggestion) }
        player.startSession(tracks, 0)
        // Two cycles from off reach SMART.
        player.cycleShuffleMode()
        player.cycleShuffleMode()
        assertEquals(ShuffleMode.SMART, player.state.value.shuffleMode)
        player.playIndex(2)
        waitFor("the suggestion follows the playing song") { player.state.value.queue.getOrNull(3)?.id == "s" }
        assertTrue(player.state.value.isSmartShuffleSuggested(suggestion))
        // Up Next marks that row, as the window joins the panel to the player, and no other.
        val panel = androidx.compose.ui.ImageComposeScene(400, 700) {
            app.renlevo.desktop.RenleVoDesktopTheme {
                val state = player.state.value
                app.renlevo.desktop.scenes.UpNextPanel(state.queue, state.index, { _, _ -> }, onPlayAt = {},
                    isSmartShuffle = app.renlevo.desktop.SmartShuffleSuggestionReference(state))
            }
        }
        try {
            panel.render()
            val marks = panel.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .count { "Added by Smart Shuffle" in it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { emptyList() } }
            assertEquals(1, marks)
        } finally {
            panel.close()
        }
        // Only one fetch ran, seeded by the song at index 2.
        assertEquals(listOf(player.state.value.queue[2].id), seeds, "the playing song is the seed")
        player.cycleShuffleMode()
        assertEquals(ShuffleMode.OFF, player.state.value.shuffleMode)
        player.stopPlayback()
        scope.cancel()
    }

    @Test
    fun smartShuffleTurnedOffDuringAFetchSuggestsAgainWhenTurnedBackOn() {
        val wav = sineWav(30.0)
        val tracks = (1..4).map { Track("t$it", "Song $it") }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = filePlayer(scope, (tracks.map { it.id } + "s").associateWith { wav })
        // The first fetch waits on this deferred, so the mode can be cycled while it still runs;
        // later fetches return at once.
        val firstFetch = kotlinx.coroutines.CompletableDeferred<Unit>()
        val fetches = java.util.concurrent.atomic.AtomicInteger()
        player.smartShuffleController.setFetcher { if (fetches.getAndIncrement() == 0) firstFetch.await(); listOf(Track("s", "Like Song")) }
        player.startSession(tracks, 0)
        player.cycleShuffleMode()
        player.cycleShuffleMode()
        player.playIndex(2)
        waitFor("a suggestion is being fetched") { fetches.get() == 1 }
        // Off, shuffle, and smart again while that fetch still runs.
        repeat(3) { player.cycleShuffleMode() }
        assertEquals(ShuffleMode.SMART, player.state.value.shuffleMode)
        // Playing index 2 again under the new SMART mode comes before the first fetch is released.
        player.playIndex(2)
        // The old fetch finishes only now; the test then expects s to join the queue.
        firstFetch.complete(Unit)
        waitFor("a suggestion joins the queue") { player.state.value.queue.any { it.id == "s" } }
        player.stopPlayback()
        scope.cancel()
    }
    @Test
    fun withCrossfadeOnTheNextSongStartsBeforeTheOneBeforeEnds() {
        val files = mapOf("a" to sineWav(12.0), "b" to sineWav(6.0))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = filePlayer(scope, files)
        // A 3 s crossfade over tracks of 12 s and 6 s that share no album.
        player.crossfadeSettings = app.renlevo.android.model.CrossfadeSettings(enabled = true, seconds = 3f)
        player.startSession(listOf(Track("a", "First"), Track("b", "Second")), 0)
        waitFor("the first song plays") { player.state.value.isPlaying && player.livePositionMs() > 300 }
        player.seekTo(8_500)
        val seekedAt = System.currentTimeMillis()
        var held = false
        // held latches true if any poll sees a's file as the held tail source.
        waitFor("the second song starts") { held = held || player.heldTailSource == "file://" + files.getValue("a").absolutePath; player.state.value.index == 1 }
        // Played out, the first song would end 3.5 s after the seek; the fade starts 3 s before that.
        assertTrue(System.currentTimeMillis() - seekedAt < 2_500, "the fade begins before the first song's end")
        assertTrue(held, "the first song's file is held while a deck plays its tail")
        // Once the fade ends, the held tail must be cleared.
        waitFor("the tail is let go once the fade ends") { player.heldTailSource == null }
        player.stopPlayback()
        scope.cancel()
    }

    @Test
    fun withGaplessOnTheNextSongOfTheAlbumFollowsWithoutACrossfade() {
        val files = mapOf("a" to sineWav(12.0), "b" to sineWav(6.0))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = filePlayer(scope, files)
        player.crossfadeSettings = app.renlevo.android.model.CrossfadeSettings(enabled = true, seconds = 3f)
        // The same album id with consecutive track numbers; for this pair the test expects the
        // crossfade to be skipped.
        player.startSession(listOf(Track("a", "First", albumId = "al", trackNumber = 1), Track("b", "Second", albumId = "al", trackNumber = 2)), 0)
        waitFor("the first song plays") { player.state.value.isPlaying && player.livePositionMs() > 300 }
        player.seekTo(8_500)
        var held = false
        // Any held tail at all would mean a deck played a's tail.
        waitFor("the second song starts") { held = held || player.heldTailSource != null; player.state.value.index == 1 }
        assertTrue(!held, "no deck plays the first song's tail")
        player.stopPlayback()
        scope.cancel()
    }

    @Test
    fun aSongStartingReportsItsOwnPositionNotTheOneBefore() {
        val wav = sineWav(6.0)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The next song's address takes a while to resolve, as a download lookup may.
        val player = filePlayer(scope, mapOf("a" to wav, "b" to wav)) { track, url -> if (track.id == "b") kotlinx.coroutines.delay(1_000); url }
        // Every published state is collected, so a state that briefly paired index 1 with a's old
        // position would stay in the list.
        val seen = java.util.Collections.synchronizedList(mutableListOf<DesktopPlaybackState>())
        scope.launch { player.state.collect { seen += it } }
        player.startSession(listOf(Track("a", "First"), Track("b", "Second")), 0)
        // Starting b late while a is past 3 s means any index-1 state at 2.5 s or later can only
        // be a's position.
        player.seekTo(3_000)
        waitFor("the first song plays past 3 s") { player.state.value.isPlaying && player.livePositionMs() > 3_000 }
        player.next()
        waitFor("the second song plays") { player.state.value.index == 1 && player.state.value.isPlaying && player.livePositionMs() in 300..2_000 }
        // Copied under the list's lock, since the collector may still be adding to it.
        val stale = synchronized(seen) { seen.filter { it.index == 1 && it.positionMs >= 2_500 } }
        assertTrue(stale.isEmpty(), "the second song was published at the first one's position: ${stale.map { it.positionMs }}")
        player.stopPlayback()
        scope.cancel()
    }

    @Test
    fun theBarsPauseWhileARepeatAllQueueStartsOverPausesAtOnce() {
        val wav = sineWav(1.5)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Each song's address takes a while to resolve, as a download lookup may.
        val player = filePlayer(scope, mapOf("a" to wav, "b" to wav)) { _, url -> kotlinx.coroutines.delay(600); url }
        player.startSession(listOf(Track("a", "First"), Track("b", "Second")), 0)
        // Turns repeat on, so the queue starts over after b.
        player.cycleRepeat()
        waitFor("the second song plays") { player.state.value.index == 1 && player.state.value.isPlaying }
        waitFor("the queue starts over") { player.state.value.index == 0 }
        // The bar's Pause, as the song before has just ended and the first one starts again.
        player.togglePlayback()
        // 1.5 s is longer than the 600 ms address delay, so the check comes after the restarted
        // song would have opened.
        Thread.sleep(1_500)
        assertTrue(!player.state.value.isPlaying, "one click paused")
        // Two readings 500 ms apart must match, so playback is really held and not just flagged as
        // paused.
        val at = player.livePositionMs()
        Thread.sleep(500)
        assertEquals(at, player.livePositionMs(), "and it holds")
        player.stopPlayback()
        scope.cancel()
    }

    @Test
    fun aStreamThatBreaksOffAfterPlayingOpensAgainWhereItStopped() {
        val opened = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Long>>())
        // The same engine instance goes to every engineFactory call, so its listener and opened
        // list see every open.
        val engine = FourMinuteEngine(opened)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(scope, streamUrlFor = { "http://localhost/rest/stream?id=${it.id}" }, engineFactory = { engine })
        player.startSession(listOf(Track("a", "First"), Track("b", "Second")), 0)
        waitFor("the stream opens") { opened.size == 1 }
        // Moves the fake's position to 95 s and fires its error callback, as a stream that broke
        // off there would.
        engine.at = 95_000
        engine.listenerOf!!.onError()
        waitFor("it opens again at 95 s") { opened.size == 2 }
        // The reopen uses the same stream URL, starts at 95000 ms, and leaves a as the current
        // track.
        assertEquals("http://localhost/rest/stream?id=a" to 95_000L, opened[1])
        assertEquals("a", player.state.value.currentTrack?.id)
        scope.cancel()
    }

    @Test
    fun aTimeOfDayMixGivesWayToTheMixOfTheHourAfterTheSongThatPlays() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(scope, streamUrlFor = { "http://localhost/rest/stream?id=${it.id}" }, engineFactory = { FourMinuteEngine(mutableListOf()) })
        val morning = listOf(Track("m1", "Dawn"), Track("m2", "Coffee"), Track("m3", "Commute"))
        val evening = listOf(Track("e1", "Dusk"), Track("e2", "Lamps"))
        fun mix(id: String, slot: String) = MixPlaylist(Playlist(id, "Mix: $slot"), CommentText("timeofday", slot, "me", "ready", 0))
        val mixes = MixResolver.indexByTimeOfDay(listOf(mix("pm", "morning"), mix("pe", "evening")))
        // u is queued after the morning tracks and must survive the swap of mixes.
        player.startSession(morning + Track("u", "Queued by hand"), 0)
        // The morning's mix plays, as the view model's playMix opens it, and the clock reads 8 pm.
        synchronized(player) {
            player.mixController.replaceSession(MixForNowSession(mixes, "morning", morning.map { it.id }.toSet(), hourOf = { 20 },
                fetch = { id -> if (id == "pe") evening else emptyList() }))
        }
        // The playing m1 stays, the rest of the morning gives way to e1 and e2, and u remains
        // last.
        waitFor("the evening's mix follows the song that plays") { player.state.value.queue.map { it.id } == listOf("m1", "e1", "e2", "u") }
        assertEquals("evening", player.mixController.session?.slot)
        player.startSession(evening, 0)
        assertEquals(null, player.mixController.session, "another queue ends the mix")
        scope.cancel()
    }

    @Test
    fun aSongPlaysAtItsReplayGainAndAtFullScaleWithDirectPlayback() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val engine = FourMinuteEngine(mutableListOf())
        val player = PlayerController(scope, streamUrlFor = { "http://localhost/rest/stream?id=${it.id}" }, engineFactory = { engine })
        // Track mode: each song plays at its own track gain.
        player.replayGain = app.renlevo.android.model.ReplayGainSettings(mode = app.renlevo.android.model.GainMode.TRACK)
        val songs = listOf(Track("a", "Loud", replayGainTrackDb = -6f), Track("b", "Louder", replayGainTrackDb = -9f))
        player.startSession(songs, 0)
        // Gains are floats, so -6 is matched within 0.01 dB.
        waitFor("the engine plays at -6 dB") { engine.gains.lastOrNull()?.let { kotlin.math.abs(it + 6f) < 0.01f } == true }
        // With direct playback, the next song's gain must be exactly 0 despite its -9 dB tag.
        player.directPlayback = true
        player.playIndex(1)
        waitFor("and the next at 0 dB") { engine.opened.size == 2 && engine.gains.lastOrNull() == 0f }
        scope.cancel()
    }

    @Test
    fun aListenTogetherGuestsSongsGoAfterTheHostsSongOrAtTheEndOfItsQueue() = kotlinx.coroutines.runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(scope, streamUrlFor = { "http://localhost/rest/stream?id=${it.id}" }, engineFactory = { FourMinuteEngine(mutableListOf()) })
        val songs = listOf(Track("a", "Playing"), Track("b", "Up Next"), Track("n", "Next"), Track("e", "Last"))
        player.startSession(songs.take(2), 0)
        // The host's player as AppController hands it to the peers.
        val host = app.renlevo.android.api.link.PlaybackController(
            app.renlevo.desktop.playback.PlaybackController(player, { id -> songs.first { it.id == id } }, { _, _ -> false }, { null }, { false }, null, null),
        )
        // e goes to the end and n right after the playing a. The expected order a, n, b, e shows
        // that the later insert-next still lands before b.
        host.sendRequest(app.renlevo.android.model.connect.PlaybackAction.QueueInsert(listOf("e"), next = false))
        host.sendRequest(app.renlevo.android.model.connect.PlaybackAction.QueueInsert(listOf("n"), next = true))
        waitFor("the queue keeps its songs") { player.state.value.queue.map { it.id } == listOf("a", "n", "b", "e") }
        scope.cancel()
    }

    /** An engine whose songs last four minutes and play at once. */
    private class FourMinuteEngine(val opened: MutableList<Pair<String, Long>>) : PlaybackEngine {
        /**
         * Position in ms. play and seek set it, and getPosition and getBufferedPosition read it
         * back, so it moves only when set and a song never ends by itself.
         */
        var at = 0L
        /**
         * The last listener set, kept so that a test can fire onError itself.
         */
        var listenerOf: PlaybackEngine.PlaybackListener? = null
        override fun setListener(listener: PlaybackEngine.PlaybackListener?) { listenerOf = listener }
        override fun play(url: String, startPositionMs: Long) { opened += url to startPositionMs; at = startPositionMs }
        /**
         * Paused starts are recorded the same way as plays.
         */
        override fun playPaused(url: String, startPositionMs: Long) = play(url, startPositionMs)
        override fun playLive(url: String) {}
        override fun hasMedia() = true
        override fun isSeekable() = true
        override fun pause() {}
        override fun resume() {}
        override fun stop() {}
        override fun seek(positionMs: Long) { at = positionMs }
        override fun getPosition() = at
        override fun getDuration() = 240_000L
        override fun isPlaying() = true
        override fun getBufferedPosition() = at
        override fun isPaused() = false
        override fun isFinished() = false
        override fun release() {}
        /**
         * Each setGainDb value in call order; synchronized because the test reads the list while
         * the controller may be writing to it.
         */
        val gains = java.util.Collections.synchronizedList(mutableListOf<Float>())
        override fun setGainDb(gainDb: Float) { gains += gainDb }
    }
}
