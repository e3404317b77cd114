/*
 * Turns each desktop playback state into now-playing pings, local listen records and scrobble
 * submissions. Every state first goes through a start-of-track check that resets the progress
 * tracker and remembers the account in use. It then goes through a ping decision that is sent
 * along with the state to the controller. Last comes a threshold check that writes the listen
 * record and then sends the scrobble, or queues it when another account played the track. The
 * controller holds the shared ping and play state, and the two refs carry the current track id and
 * account from one emission to the next.
 */
package app.renlevo.desktop

import app.renlevo.android.api.PendingScrobble
import app.renlevo.android.model.AccountObserver
import app.renlevo.android.model.DurationPresets
import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.PlaybackReports
import app.renlevo.android.model.PlaybackStateTracker
import app.renlevo.android.model.PlaybackTracker
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Drives now-playing pings, play tracking, the local listen record and scrobble submission from each playback state. */
internal class PlaybackEventCollector(
    private val appController: AppController,
    private val scope: CoroutineScope,
    private val lastTrackRef: Ref.ObjectRef<String?>,
    private val playbackTracker: PlaybackTracker,
    private val accountRef: Ref.ObjectRef<String>,
) : FlowCollector<DesktopPlaybackState> {
    /**
     * Each collected state goes straight to onPlaybackEvent, so the flow waits until the state is
     * fully handled.
     */
    override suspend fun emit(value: DesktopPlaybackState) = onPlaybackEvent(value)

    suspend fun onPlaybackEvent(s: DesktopPlaybackState) {
        // Once the controller's lifecycle is closed, states are dropped without touching the
        // tracker, refs or controller.
        if (appController.lifecycle.isClosed) return
        // Radio states reach the controller with no track, so they never ping, record or scrobble.
        if (s.hasRadio) {
            appController.handlePlayback(null, s, inExclusionZone = false); return
        }
        val track = s.currentTrack ?: run {
            // No current track: hand the state on and stop here.
            appController.handlePlayback(null, s, inExclusionZone = false)
            return
        }
        // Worked out once and reused for the ping skip, the recorded event and the remote
        // submission.
        val inExclusionZone = appController.exclusionRules.current.excludesTrack(track, ExclusionKind.SCROBBLE)

        // A track id different from the ref means a new track, or the first state after this
        // collector was created.
        if (track.id != lastTrackRef.element) {
            lastTrackRef.element = track.id
            playbackTracker.reset()
            PlaybackStateTracker.instance.pinSource(track.id)
            // Remember the account this track started under; its submissions go there.
            accountRef.element = AccountObserver.localAccountKey()
            println("[scrobble] trackDidStart ${track.id} enabled=${appController.settingsStore.flow.value.playback.scrobblingEnabled}")
            appController.onTrackStarted()
        }

        // This compares with the playing flag from the previous state, which is only overwritten
        // by updatePlaying further down.
        val justResumed = s.isPlaying && !appController.wasPlaying()
        val timeSincePing = System.currentTimeMillis() - appController.lastPingTimeMillis()
        // For example, if the same track keeps playing and the last ping was 130000 ms ago, a
        // REFRESH ping is due; at 60000 ms no ping is sent unless playback just resumed.
        val shouldPing = s.isPlaying && (track.id != appController.lastPingTrackId() || justResumed || timeSincePing >= 120_000L)
        var ping: PlaybackReports.PlaybackEvent.Ping? = null
        if (shouldPing) {
            // Reason to withhold the now-playing ping, or null to send it.
            val scrobblingOn = appController.settingsStore.flow.value.playback.scrobblingEnabled
            val api = appController.subsonicApi()
            val skip = when {
                !scrobblingOn -> "OFF: scrobbling switched off, no now-playing ping"
                inExclusionZone -> "SKIPPED: excluded"
                api == null -> "SKIPPED: no api bound"
                // The track duration is in seconds, so it is turned into milliseconds before the
                // check.
                !DurationPresets.isPositive(track.duration?.let { it * 1000L }) -> "SKIPPED: no duration"
                else -> null
            }
            if (skip != null) {
                // Setting the now-playing id to the track limits the skip log to once per track,
                // plus once on each resume.
                if (appController.nowPlayingId() != track.id || justResumed) {
                    println("[scrobble] now-playing $skip"); appController.setNowPlaying(track.id)
                }
            } else {
                // Clearing it means a later skip for the same track logs again.
                appController.setNowPlaying(null)
                // The order of checks decides the mode: a new track wins over a resume, and
                // anything else is a timed refresh.
                val mode = when {
                    track.id != appController.lastPingTrackId() -> PlaybackReports.StartMode.TRACK_START
                    justResumed -> PlaybackReports.StartMode.RESUME
                    else -> PlaybackReports.StartMode.REFRESH
                }
                appController.setLastPingTrackId(track.id)
                // The 120-second refresh window is counted from the moment the ping is built.
                appController.setLastPingTimeMillis(System.currentTimeMillis())
                ping = PlaybackReports.buildPing(track.id, mode, s.guardedPositionMs)
            }
        }
        appController.updatePlaying(s.isPlaying)
        if (s.isPlaying) appController.recordPlaybackStart(track, s)
        appController.recordPlaybackEvent(track, s, inExclusionZone, ping)

        // The player's duration is used when it is positive, and the track's own duration
        // otherwise; for example durationMs 0 with a track duration of 215 gives 215000.
        val duration = s.durationMs.takeIf { it > 0L } ?: track.duration?.let { it * 1000L }
        val shouldScrobble = playbackTracker.onProgress(track.id, s.guardedPositionMs, s.playInstance)
        PlaybackStateTracker.instance.update(track.id, s.guardedPositionMs)

        val cfg = appController.settingsStore.flow.value.playback
        if (shouldScrobble && s.isPlaying && DurationPresets.meetsThreshold(s.guardedPositionMs, duration, cfg.scrobbleThresholdPercent, cfg.scrobbleThresholdSeconds)) {
            playbackTracker.setCurrent(track.id, s.playInstance)
            // The local listen record is written whatever the scrobble settings; a failure is ignored.
            runCatching {
                appController.playHistory.recordPlay(
                    RecordedPlay(
                        playedAtMs = System.currentTimeMillis(),
                        title = track.title,
                        artist = track.artist,
                        album = track.album,
                        durationSeconds = duration?.let { (it / 1000L).toInt() },
                        albumId = track.albumId,
                        trackId = track.id,
                    ),
                )
                // This sits inside runCatching too, so a failed reload is also ignored.
                appController.loadListening()
            }
            // The remote submission is gated on the scrobbling toggle, the exclusion rule and a bound client.
            val api = appController.subsonicApi()
            when {
                !appController.settingsStore.flow.value.playback.scrobblingEnabled -> println("[scrobble] submission OFF for ${track.id}")
                inExclusionZone -> println("[scrobble] submission SKIPPED: excluded")
                api == null -> println("[scrobble] submission SKIPPED: no api bound")
                else -> {
                    val ts = System.currentTimeMillis()
                    // Submit under the account that played the track.
                    val playedAccountKey = accountRef.element
                    // Launched in the scope so the collector does not wait for the network, using
                    // the values captured above.
                    scope.launch {
                        val queue = appController.scrobbleQueues.queueFor(playedAccountKey)
                        if (playedAccountKey != AccountObserver.localAccountKey()) {
                            // Another account played it: queue the scrobble for that account instead of sending it.
                            queue.enqueue(PendingScrobble(track.id, ts))
                            println("[scrobble] submission for ${track.id} KEPT for the account that played it")
                        } else {
                            // Publishing to the state tracker happens only when submit reports
                            // that the scrobble was sent.
                            val sent = queue.submit(track.id, ts) { id, submitTime ->
                                api.scrobble(id, submission = true, time = submitTime)
                            }
                            if (sent) {
                                println("[scrobble] submission SENT for ${track.id}")
                                PlaybackStateTracker.instance.publish(track.id)
                            }
                        }
                    }
                }
            }
        }
    }
}
