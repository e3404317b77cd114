/*
 * Runs a PlayerController with a PlaybackController against the jukebox of the shared test music
 * server, polling the server's status to see each player action arrive. The first case plays,
 * skips, sets the volume, pauses and resumes, and checks that resuming keeps the index and the
 * position. The second holds the lock on the controller's sourceId field while stop runs on
 * another thread. It waits until that thread blocks and the controller's coroutines have ended,
 * then checks that the server reports nothing playing and an empty queue.
 */
package app.renlevo.desktop.jukebox

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.model.JukeboxCommand
import app.renlevo.android.model.JukeboxStatus
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Jukebox mode against the music server of this machine: the player's queue plays on the server. */
class JukeboxTest {
    /**
     * Both cases and the album lookup share this one client on the demo account.
     */
    private val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), OkHttpClient())

    /** The songs of The Sine Waves' Low Tide. */
    private suspend fun lowTide() = api.getArtists().single { it.name == "The Sine Waves" }.let { sine ->
        api.getAlbumWithSongs(api.getArtistWithAlbums(sine.id).second.single { it.name == "Low Tide" }.id).second
    }

    @Test
    fun playSkipVolumePauseAndResumeReachTheServersJukebox() = runBlocking<Unit> {
        val tracks = lowTide()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(scope).also(heldForTheRun::add)
        // The fourth argument gives the controller the player's current queue and index as a pair
        // each time it is called. The last argument does nothing.
        val jukebox = PlaybackController(scope, player, { api }, { player.state.value.queue to player.state.value.index }, {})
        // Polls up to 75 times, 200 ms apart, about fifteen seconds in all, and returns the first
        // status that passes check. Otherwise it fails with a message showing the last status, its
        // entries emptied.
        suspend fun serverUntil(what: String, check: (JukeboxStatus) -> Boolean): JukeboxStatus {
            var last: JukeboxStatus? = null
            repeat(75) {
                last = api.jukeboxControl(JukeboxCommand.STATUS)
                // This return leaves serverUntil from inside repeat, which works because repeat is
                // inline.
                last?.takeIf(check)?.let { return it }
                delay(200)
            }
            error("the server's jukebox never showed $what: ${last?.copy(entries = emptyList())}")
        }
        try {
            player.setQueue(tracks, play = false)
            assertTrue(jukebox.play(tracks[0].id))
            // Playing through the jukebox switches the player to remote playback; after stop the
            // test sees it switched back.
            assertTrue(player.isRemotePlayback())
            serverUntil("the first track playing") { it.playing && it.currentIndex == 0 }
            player.next()
            serverUntil("the skip to the second track") { it.currentIndex == 1 }
            assertEquals(tracks[1].id, player.state.value.currentTrack?.id)
            player.setVolume(0.4f)
            // The compare is exact: the server must report the gain as 0.4f itself.
            serverUntil("the volume set as the jukebox's gain") { it.gain == 0.4f }
            // Two seconds in, a resume can be told apart from a restart at 0:00 by the position
            // checked later.
            serverUntil("two seconds into the song") { it.positionSeconds >= 2 }
            player.pausePlayback()
            serverUntil("playback stopped") { !it.playing }
            player.togglePlayback(true)
            val resumed = serverUntil("playback going on") { it.playing }
            assertTrue(resumed.currentIndex == 1 && resumed.positionSeconds >= 2, "the song goes on where it paused, not from 0:00: $resumed")
            // The bar shows it playing again (the player mirrors the jukebox's status each second) before it is paused.
            repeat(50) { if (!player.state.value.isPlaying) delay(100) }
            // The loop above waits up to about five seconds for the player's own isPlaying to turn
            // true, so this pause acts on a player that shows it is playing.
            player.pausePlayback()
            serverUntil("playback stopped") { !it.playing }
            // With send = true, stop also commands the server, and afterwards the player is back
            // on local playback.
            jukebox.stop(send = true)
            assertTrue(!player.isRemotePlayback())
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun stopSendsStopAndClearThoughItsCommandsRunBeforeTheSourceIsCleared() = runBlocking<Unit> {
        val tracks = lowTide()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val player = PlayerController(scope).also(heldForTheRun::add)
        // A separate job for the jukebox's scope lets the wait below see when the controller's
        // coroutines have all ended.
        val jukeboxJob = SupervisorJob()
        val jukebox = PlaybackController(CoroutineScope(jukeboxJob + Dispatchers.Default), player, { api }, { player.state.value.queue to player.state.value.index }, {})
        try {
            player.setQueue(tracks, play = false)
            assertTrue(jukebox.play(tracks[0].id))
            // Holding the source flow's lock holds stop() where it clears the source; the jukebox's
            // coroutines run to their end meanwhile, as the window's stop may let them.
            val source = PlaybackController::class.java.getDeclaredField("sourceId").apply { isAccessible = true }.get(jukebox)
            // The sourceId value is read by reflection and taken as a monitor. stop synchronizes
            // on it where it clears the source, so holding it parks the stopping thread at that
            // point.
            synchronized(source) {
                val stopping = thread { jukebox.stop(send = true) }
                // Sleeps in 10 ms steps until the stopping thread has ended, or until it is
                // BLOCKED on the monitor and no child of jukeboxJob is still active. Only then is
                // the monitor let go.
                while (stopping.isAlive && (stopping.state != Thread.State.BLOCKED || jukeboxJob.children.any { it.isActive })) Thread.sleep(10)
            }
            var last: JukeboxStatus? = null
            repeat(75) {
                last = api.jukeboxControl(JukeboxCommand.GET)
                // return@runBlocking ends the case as passed once GET shows nothing playing and no
                // entries.
                if (last?.let { !it.playing && it.entries.isEmpty() } == true) return@runBlocking
                delay(200)
            }
            error("stop() left the server's jukebox playing or its queue set: playing=${last?.playing}, ${last?.entries?.size} entries")
        } finally {
            scope.cancel()
            // jukeboxJob is not a child of scope, so it has to be cancelled on its own.
            jukeboxJob.cancel()
        }
    }
}
