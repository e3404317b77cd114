package app.renlevo.desktop.player

import app.renlevo.android.model.CrossfadePolicy
import app.renlevo.android.model.CrossfadeSettings
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.IcyMetadataParser
import app.renlevo.android.model.MixController
import app.renlevo.android.model.PlaybackSpeedSetting
import app.renlevo.android.model.PlaybackSpeedUtil
import app.renlevo.android.model.PlayLimits
import app.renlevo.android.model.SmartShuffleController
import app.renlevo.android.model.PlaylistMix
import app.renlevo.android.model.RecoveryPolicy
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.ShuffleMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCounter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The desktop player: keeps the [PlaybackQueue], plays it through a [PlaybackEngine] (libVLC by
 * default) and publishes a [DesktopPlaybackState] for the window, the terminal client and the
 * system media controls. [DesktopPlayer] names the same class.
 *
 * Queue changes and engine events are handled under the controller's lock.
 */
class PlayerController(
    private val scope: CoroutineScope,
    /** The stream URL of a track; null while no server is signed in. */
    var streamUrlFor: (Track) -> String? = { null },
    /** Maps a stream URL before it is opened, for example to a downloaded copy. */
    val urlResolver: suspend (Track, String) -> String = { _, url -> url },
    /** Whether a stream is already cached. */
    val cacheChecker: suspend (String) -> Boolean = AvailabilityCheck,
    /** Another URL to try once when a track cannot be opened. */
    private val fallbackUrl: suspend (Track, String?) -> String? = NoOpTrackHandler,
    private val engineFactory: () -> PlaybackEngine = { VlcPlayer.create() },
) : PlayerControls {

    /** Told when a track cannot be played. */
    interface PlayerListener {
        fun skipTrack(track: Track)
    }

    private val _state = MutableStateFlow(DesktopPlaybackState())
    val state: StateFlow<DesktopPlaybackState> = _state.asStateFlow()
    fun playerStateFlow(): StateFlow<DesktopPlaybackState> = state
    val playbackState: StateFlow<DesktopPlaybackState> get() = state
    val playerState: StateFlow<DesktopPlaybackState> get() = state

    private val _volume = MutableStateFlow(1f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    val volumeFlow: StateFlow<Float> get() = volume

    /** ReplayGain settings applied to each track as it starts. */
    @Volatile var replayGain = ReplayGainSettings()

    @Volatile private var speed = 1.0

    /** Whether a queue put back at start keeps the position it was left at. */
    @Volatile var resumePosition = true

    /** Crossfade between tracks: a second deck plays the outgoing track's tail while the next one fades in. */
    @Volatile var crossfadeSettings = CrossfadeSettings()
    /** Whether the sleep timer pauses at the end of the playing song: no crossfade starts the next one then. */
    @Volatile var sleepAtTrackEnd: () -> Boolean = { false }
    /** Gapless playback: the next song of the same album follows without a crossfade (Settings, Playback). */
    @Volatile var gapless = true
    /** Direct Playback: the file as it is stored, with no ReplayGain, equalizer or crossfade in the way. */
    @Volatile var directPlayback = false
    private val crossfade = DesktopCrossfade(
        scope,
        stateProvider = CrossfadeTickRef(this),
        openDeck = { url, seekMs, volume -> engine?.prepare(url, seekMs, volume) },
        advance = { next() },
        setMainVolume = { engine?.setVolume(it) },
        holdTailSource = TailHoldRef(this),
        speed = { speed },
    )

    /** The source a crossfade deck plays the outgoing song's tail from, kept while it plays (null when none). */
    @Volatile var heldTailSource: String? = null
        private set
    fun holdTailSource(source: String?) { heldTailSource = source }

    @Volatile var playlist = PlaybackQueue()
        private set

    /** Smart shuffle: while on, every few songs a song like the playing one joins the queue after it (a fetcher given by the view model). */
    val smartShuffleController = SmartShuffleController()
    /** The mix for now: while a time-of-day mix plays, the mix of the new part of the day is fetched (`MixFetchLoader`) and takes the place of the mix's songs after the playing one. */
    val mixController = MixController()
    /** Publishes the state, once `MixFetchLoader` has staged a fetched mix. */
    fun dispatchSessionState() = publish()
    /** The songs queued with Play Next, in front of which no suggestion goes. */
    val pinnedTracks = PinnedTracks()
    class PinnedTracks {
        @Volatile var tracks: List<Track> = emptyList()
        fun snapshot(): PlayLimits = PlayLimits().apply { countTracks(tracks) }
    }

    /** The id of the track handed to the engine, and its URL and start position. */
    @Volatile var currentTrackId: String? = null
    @Volatile var currentTrackUrl: String? = null
    @Volatile var startPositionMs = 0L
    /** Whether the track being started opens paused: a restored queue, or a pause while it starts. */
    @Volatile private var startPaused = false

    private var radio: RadioPlayback? = null
    private var playlistMix: PlaylistMix? = null
    private var remote: PlayerControls.PlaybackEngine? = null
    private var reachedEnd = false
    private var failedInRow = 0
    @Volatile private var restoring = false
    /** Counts the tracks started; published while one is loaded, so a stopped player is told from a paused one. */
    private var playInstance = 0L
    /** A seek target the engine has not reached yet, and when the track in play was opened. */
    @Volatile var seekTarget: Long? = null
    @Volatile var startTimestamp = 0L
    private var engineState: PlayerState = PlayerState.Starting

    private val engineListener = object : PlaybackEngine.PlaybackListener {
        override fun onStateChanged() = publish()

        override fun onStopped() = publish()

        override fun onCompletion() {
            synchronized(this@PlayerController) {
                failedInRow = 0
                if (radio != null) return@synchronized
                advance(playlist.advanceAuto())
            }
        }

        override fun onError() {
            val track = synchronized(this@PlayerController) {
                playlist.currentTrack?.takeIf { radio == null && it.id == currentTrackId }
            }
            if (track == null) {
                publish()
                return
            }
            // A stream that fails after it played is opened again where it stopped (PlaybackRecoveryMapper's Consult); one
            // that never started is asked for once more in another form before it is skipped.
            val url = currentTrackUrl
            val at = livePositionMs()
            // Positional: label, live, uri, position played since the open, duration, no user pause.
            val decision = PlaybackRecoveryMapper.mapEventToState(PlaybackRecoveryMapper.PlayerEvent.ENCOUNTERED_ERROR,
                track.title, false, url.orEmpty(), at - startPositionMs, _state.value.durationMs, false)
            if (url != null && decision == RecoveryPolicy.RecoveryDecision.Consult) {
                System.err.println("RenleVo: \"${track.title}\" broke off at ${at / 1000} s, opening it again there")
                synchronized(this@PlayerController) { if (currentTrackId == track.id) { startPositionMs = at; startTrack(url, at) } }
                return
            }
            val fallback = OpenFallback(currentTrackUrl, this@PlayerController, fallbackUrl, track, startPositionMs, skipListener)
            scope.launch(Dispatchers.IO) { fallback.runSuspend() }
        }

        override fun onMetadata(artist: String?, title: String?) {
            synchronized(this@PlayerController) {
                // libVLC names a stream that gives no title after its address (an ICY stream's as icyx://, without its
                // query): that is no song's title.
                val address = currentTrackUrl.orEmpty()
                // An ICY stream's song comes as its whole StreamTitle, with no artist: "Artist - Title" is split.
                val song = title?.takeIf { artist == null }?.let(IcyMetadataParser::parse)
                radio = radio?.copy(nowPlayingArtist = song?.artist ?: artist, nowPlayingTrack = (song?.track ?: title)?.takeUnless {
                    address.endsWith(it) || address.substringBefore('?').substringAfter("://") == it.substringAfter("://")
                })
            }
            publish()
        }
    }

    /** A track that fails to open is passed over, unless every track of the queue failed in a row. */
    private val skipListener = object : PlayerListener {
        override fun skipTrack(track: Track) {
            synchronized(this@PlayerController) {
                if (playlist.currentTrack?.id != track.id) return
                System.err.println("RenleVo: \"${track.title}\" could not be played, skipping it")
                failedInRow++
                if (failedInRow >= playlist.size) {
                    failedInRow = 0
                    stopEngine()
                } else {
                    advance(playlist.advanceManual())
                }
            }
        }
    }

    private val engine: PlaybackEngine? by lazy {
        try {
            engineFactory().also {
                it.setListener(engineListener)
                it.setVolume(_volume.value)
                engineState = PlayerState.Ready
            }
        } catch (e: PlayerException) {
            System.err.println("RenleVo: ${e.userMessage}")
            engineState = PlayerState.Unavailable(e.userMessage, e.cause?.message)
            null
        }
    }

    init {
        scope.launch(Dispatchers.IO) {
            engine
            publish()
            // The position is published while something plays.
            while (isActive) {
                delay(TICK_MS)
                if (_state.value.isPlaying || remote != null) publish()
                if (remote == null) crossfade.monitorCrossfadeStart()
                if (_state.value.isPlaying) suggestSmartShuffle()
                if (_state.value.isPlaying) followMixForNow()
            }
        }
    }

    // Transport

    /** Plays when [play] is true and pauses when it is false; by default the state flips, a track still starting counting as playing. */
    fun togglePlayback(play: Boolean = !_state.value.isPlaying && !isStarting()) {
        synchronized(this) {
            val r = remote
            if (r != null) {
                if (r.isPlaying() != play) r.stop()
            } else if (!play) {
                startPaused = true
                engine?.pause()
            } else if (radio == null && playlist.currentTrack != null) {
                val e = engine
                if (e != null && e.hasMedia() && e.isPaused() && currentTrackId == playlist.currentTrack?.id) {
                    e.resume()
                } else {
                    reachedEnd = false
                    startCurrent(if (currentTrackId == playlist.currentTrack?.id) livePositionMs() else 0L)
                }
            } else if (radio != null) {
                engine?.resume()
            }
        }
        publish()
    }

    /** Whether a track started unpaused is still resolving its address or opening in the engine. */
    private fun isStarting(): Boolean = remote == null && radio == null && !startPaused && currentTrackId != null &&
        currentTrackId == playlist.currentTrack?.id && (currentTrackUrl == null || engine?.isBuffering() == true)

    fun togglePlayPause() = togglePlayback()

    fun playPause() = togglePlayback()

    fun pausePlayback() = togglePlayback(false)

    override fun pause() = pausePlayback()

    fun stopPlayback() {
        synchronized(this) {
            // A speaker or the jukebox holds where it is.
            remote?.takeIf { it.isPlaying() }?.stop()
            radio = null
            stopEngine()
        }
    }

    fun stopFromControls() = stopPlayback()

    fun stop() = stopPlayback()

    fun stopLocal() = stopPlayback()

    /** Sets the end-of-queue mark: nothing is left to play. */
    fun setPlaybackEnded(ended: Boolean) {
        reachedEnd = ended
        publish()
    }

    override fun next() {
        synchronized(this) { advance(playlist.advanceManual()) }
    }

    /** Past the first three seconds the track starts over; before that the previous track plays. */
    fun previous() {
        if (livePositionMs() > RESTART_THRESHOLD_MS) seekTo(0L) else skipBack()
    }

    override fun skipBack() {
        synchronized(this) {
            if (playlist.isEmpty) return
            playlist = playlist.previous()
            playCurrent()
        }
    }

    fun seekTo(positionMs: Long, notifyDiscord: Boolean = true, safeCommit: Boolean = true) {
        val target = positionMs.coerceAtLeast(0L)
        synchronized(this) {
            val r = remote
            if (r != null) {
                r.seekTo(target)
            } else if (currentTrackId != playlist.currentTrack?.id) {
                // Nothing is loaded yet: the track starts paused at the position.
                startCurrent(target, paused = true)
            } else {
                seekTarget = target
                engine?.seek(target)
            }
        }
        publish()
    }

    fun seekToFraction(fraction: Float) {
        val duration = _state.value.durationMs
        if (duration > 0) seekTo((duration * fraction.coerceIn(0f, 1f)).toLong())
    }

    fun setVolume(volume: Float) {
        val v = volume.coerceIn(0f, 1f)
        _volume.value = v
        crossfade.setVolume(v)
        engine?.setVolume(v)
        remote?.setVolume(v)
    }

    /**
     * The playback settings, at start and at each change: the equalizer and ReplayGain, whether a
     * restored queue keeps its position, and crossfade. The library and diagnostics ids and the
     * volume step are read by the parts that show them.
     */
    fun applySettings(
        equalizer: EqualizerSettings,
        replayGain: ReplayGainSettings,
        resumePosition: Boolean,
        jumpLibraryIds: List<String>,
        diagnosticChannels: Set<String>,
        crossfade: CrossfadeSettings,
        volumeStep: Int,
    ) {
        this.replayGain = replayGain
        this.resumePosition = resumePosition
        crossfadeSettings = crossfade
        if (!crossfade.enabled) this.crossfade.cancelCrossfade()
        engine?.setEqualizer(equalizer.enabled && !directPlayback, equalizer.computeEffectiveGains(), Equalizer.outputGain(equalizer))
    }

    /** What the crossfade decides on, read at each tick: the playing track, its position and what follows. */
    internal fun crossfadeTick(): DesktopCrossfade.Tick = synchronized(this) {
        val state = _state.value
        DesktopCrossfade.Tick(
            settings = crossfadeSettings,
            directPlayback = directPlayback,
            trackId = currentTrackId,
            index = playlist.index,
            hasNextTrack = playlist.index < playlist.size - 1 || playlist.repeatMode == RepeatMode.ALL,
            durationMs = state.durationMs,
            positionMs = livePositionMs(),
            isPlaying = state.isPlaying,
            isLiveStream = radio != null,
            isRepeatOne = playlist.repeatMode == RepeatMode.ONE,
            tailSourceUri = currentTrackUrl.takeIf { currentTrackId == playlist.currentTrack?.id },
            userVolume = _volume.value,
            isRecoveringStall = false,
            sleepAtTrackEndArmed = sleepAtTrackEnd(),
            trackTitle = playlist.currentTrack?.title,
            isShuffled = playlist.shuffleEnabled,
            outgoingAlbumPosition = playlist.currentTrack?.let { CrossfadePolicy.AlbumPosition(it.albumId, it.discNumber, it.trackNumber) },
            incomingAlbumPosition = playlist.tracks.getOrNull(playlist.index + 1)?.let { CrossfadePolicy.AlbumPosition(it.albumId, it.discNumber, it.trackNumber) },
            gaplessEnabled = gapless,
        )
    }

    /** The playback speed and Keep pitch; when the pitch has to change, that waits for the next track. */
    fun applySpeedSetting(setting: PlaybackSpeedSetting) {
        speed = PlaybackSpeedUtil.sanitizeSpeed(setting.speed)
        engine?.setSpeed(speed.toFloat(), setting.keepPitch)
        publish()
    }

    fun cycleRepeat() {
        synchronized(this) { playlist = playlist.cycleRepeatMode() }
        publish()
    }

    fun setRepeatMode(mode: RepeatMode) {
        synchronized(this) { playlist = playlist.copy(repeatMode = mode) }
        publish()
    }

    fun setShuffle(enabled: Boolean) {
        synchronized(this) { playlist = playlist.withShuffle(enabled) }
        publish()
    }

    fun toggleShuffle() = setShuffle(!playlist.shuffleEnabled)

    /** Off, a new list's playback leaves smart shuffle (SmartShuffleController's active state). */
    fun setActive(value: Boolean) = smartShuffleController.setActive(value)

    /** The cycle runs OFF, SHUFFLE, SMART (where songs like the playing ones can be fetched), OFF. */
    fun cycleShuffleMode() {
        val next = _state.value.shuffleMode.cycle(smartAllowed = smartShuffleController.canFetch(blocked = false))
        smartShuffleController.setActive(next == ShuffleMode.SMART)
        smartShuffleController.advanceGeneration()
        setShuffle(next.isOn)
    }

    /** At each tick of a song that plays: asks for a smart-shuffle suggestion when one is due, and adds what comes back. */
    private fun suggestSmartShuffle() {
        val request = synchronized(this) {
            val s = _state.value
            smartShuffleController.nextCandidate(
                SmartShuffleController.Moment(playlist.shuffleEnabled, remote != null, radio != null, playlist.repeatMode == RepeatMode.ONE,
                    playlist.currentTrack != null, s.positionMs, s.durationMs),
                playlist.tracks, playlist.index, pinnedTracks.snapshot(),
            )
        } as? SmartShuffleController.Outcome.Request ?: return
        scope.launch { SmartShuffleCandidateFetch(request, this@PlayerController).runSuspend() }
    }

    /** At each tick of a song that plays: the mix controller fetches the mix of the hour, or swaps a fetched one in after the playing song. */
    private fun followMixForNow() {
        val action = synchronized(this) {
            val s = _state.value
            mixController.decideAction(MixController.Moment(s.isPlaying, radio != null, remote != null, playlist.repeatMode == RepeatMode.ONE,
                playlist.currentTrack != null, s.positionMs, s.durationMs))
        }
        when (action) {
            is MixController.Action.Fetch -> scope.launch { MixFetchLoader(action, this@PlayerController).runSuspend() }
            is MixController.Action.Commit -> synchronized(this) {
                // The songs queued besides the mix's stay, after the new mix's.
                val mixIds = mixController.session?.songIds.orEmpty()
                val counter = TrackCounter().apply { countTracks(playlist.tracks.drop(playlist.index + 1).filter { it.id !in mixIds }) }
                val plan = mixController.applyCommit(action, playlist.tracks, playlist.index, counter) ?: return
                playlist = playlist.applyMix(plan.removals).enqueueLast(plan.append)
            }.also { publish() }
            MixController.Action.Idle -> Unit
        }
    }

    // Queue

    fun playIndex(index: Int) {
        synchronized(this) {
            if (index !in playlist.tracks.indices) return
            playlist = playlist.jumpTo(index)
            playCurrent()
        }
    }

    /** Replaces the queue with [tracks] and plays the one at [index]. */
    fun startSession(tracks: List<Track>, index: Int) = setQueue(tracks, true, index)

    fun loadQueue(tracks: List<Track>) = setQueue(tracks, true)

    fun setQueue(tracks: List<Track>, play: Boolean, index: Int = 0) {
        synchronized(this) {
            radio = null
            playlistMix = null
            // Another queue ends the mix for now.
            mixController.resetIfChanged(playlist.tracks, tracks)
            playlist = playlist.withTracks(tracks, index)
            if (play) playCurrent() else stopEngine()
        }
    }

    /** With [preserveCurrent], a playing track that is in [tracks] plays on, otherwise [tracks] start over; without it, [tracks] (a smart-shuffle suggestion) go in after the current one. */
    fun replaceQueue(tracks: List<Track>, preserveCurrent: Boolean) {
        synchronized(this) {
            val keep = tracks.indexOfFirst { it.id == currentTrackId }
            if (!preserveCurrent) {
                playlist = playlist.enqueueNext(tracks)
            } else if (keep >= 0 && radio == null) {
                playlist = playlist.withTracks(tracks, keep)
            } else {
                setQueue(tracks, true)
                return
            }
        }
        publish()
    }

    /** Queues [tracks] after the current one; with [startIfIdle] they play when nothing was queued. */
    fun playNext(tracks: List<Track>, startIfIdle: Boolean) = addTracks(tracks, startIfIdle) { enqueueNext(it) }.also { pinnedTracks.tracks += tracks }

    fun enqueue(tracks: List<Track>, startIfIdle: Boolean) = addTracks(tracks, startIfIdle) { enqueueLast(it) }

    private fun addTracks(tracks: List<Track>, startIfIdle: Boolean, add: PlaybackQueue.(List<Track>) -> PlaybackQueue) {
        synchronized(this) {
            val idle = playlist.isEmpty
            playlist = playlist.add(tracks)
            if (idle && startIfIdle && !playlist.isEmpty) playCurrent()
        }
        publish()
    }

    /** Drops every track after the current one. */
    fun clearQueue() {
        synchronized(this) { playlist = playlist.keepUpToCurrent() }
        publish()
    }

    /** The terminal client's X in Up Next: stops the playlist mix. */
    fun refreshQueue() = stopPlaylistMix()

    fun removeQueueItem(index: Int) {
        synchronized(this) {
            if (index !in playlist.tracks.indices) return
            val wasCurrent = index == playlist.index
            playlist = playlist.removeAt(index)
            if (wasCurrent) {
                if (playlist.isEmpty) stopEngine() else if (_state.value.isPlaying) playCurrent()
            }
        }
        publish()
    }

    fun moveQueueItem(from: Int, to: Int) {
        synchronized(this) { playlist = playlist.moveTrack(from, to) }
        publish()
    }

    /** Loads a saved queue at [positionMs] of the track at [index], paused unless [paused] is false. */
    fun restoreQueue(tracks: List<Track>, index: Int, positionMs: Long, paused: Boolean = true) {
        synchronized(this) {
            restoring = true
            playlistMix = null
            try {
                playlist = playlist.withTracks(tracks, index)
                startCurrent(if (resumePosition) positionMs else 0L, paused)
            } finally {
                restoring = false
            }
        }
    }

    /** Plays a saved queue's [plan] from its song and position, in its shuffle and repeat modes. */
    fun loadPlan(plan: app.renlevo.android.model.QueueWindowPlanner.QueuePlan) {
        restoreQueue(plan.tracks, plan.startIndex, plan.positionMs, paused = false)
        // The saved order is the order it played in, so shuffle is only marked, not applied again.
        synchronized(this) { playlist = playlist.copy(repeatMode = plan.repeatMode, shuffleEnabled = plan.shuffleMode.isOn) }
        smartShuffleController.setActive(plan.shuffleMode == app.renlevo.android.model.ShuffleMode.SMART)
        publish()
    }

    fun playRadio(station: RadioPlayback, url: String) {
        synchronized(this) {
            radio = station
            currentTrackId = null
            currentTrackUrl = url
            if (remote?.onStationChanged(station, url) != true) engine?.playLive(url)
        }
        publish()
    }

    /** Sets the playing station's song cover, as the view model's lookup of its now-playing artist and title found it. */
    fun setRadioTrackArtwork(url: String?, coverArtId: String?) {
        synchronized(this) { radio = radio?.copy(trackArtworkUrl = url, trackCoverArtId = coverArtId) }
        publish()
    }

    fun stopRadio() {
        synchronized(this) {
            if (radio == null) return
            radio = null
            stopEngine()
        }
    }

    /** Plays [mixed]'s queue; Up Next names its second playlist until the mix stops or another queue starts. */
    fun playMix(mixed: PlaylistMix.Mixed) {
        setQueue(mixed.tracks, true)
        synchronized(this) { playlistMix = mixed.mix }
        publish()
    }

    /** Ends the mix: the second playlist's songs still to come leave the queue. */
    fun stopPlaylistMix() {
        synchronized(this) {
            val mix = playlistMix ?: return
            playlist = playlist.applyMix(mix.removals(playlist.tracks, playlist.index))
            playlistMix = null
        }
        publish()
    }

    /** Opens [track] on a second player beside the main one, for previews. */
    fun openStream(track: Track, startMs: Long, localUrl: String?): PlaybackBackend? {
        val url = localUrl ?: streamUrlFor(track) ?: return null
        return engine?.prepare(url, startMs, _volume.value)
    }

    override fun setListener(engine: PlayerControls.PlaybackEngine?) {
        synchronized(this) { remote = engine }
        publish()
    }

    // Reading

    fun livePositionMs(): Long {
        remote?.let { return it.getPosition() }
        val e = engine ?: return 0L
        if (radio != null) return e.getPosition()
        if (currentTrackId != playlist.currentTrack?.id) return 0L
        // Until the track's URL is resolved and opened, the engine still reports the song before.
        return if (currentTrackUrl == null) startPositionMs else e.getPosition()
    }

    fun getPosition(): Long = livePositionMs()

    val positionMs: Long get() = livePositionMs()
    @get:JvmName("livePosition")
    val position: Long get() = livePositionMs()
    val progress: Long get() = livePositionMs()

    fun isRestoring(): Boolean = restoring
    /** While a queue is being put in place, a launch queue that comes is not restored over it (`PlayerItemCollector`). */
    fun isPreDelayActive(): Boolean = restoring

    /** True from a seek until the engine reports the new position. */
    fun isScrubbing(): Boolean = seekTarget != null

    fun isRemotePlayback(): Boolean = remote != null

    // Inside

    /** Plays the queue's current track from its start. */
    private fun playCurrent() {
        reachedEnd = false
        startCurrent(0L)
    }

    private fun advance(step: PlaybackQueue.Advance) {
        playlist = step.queue
        if (step.playing) {
            playCurrent()
        } else {
            reachedEnd = true
            stopEngine()
        }
    }

    private fun stopEngine() {
        currentTrackId = null
        engine?.stop()
        publish()
    }

    /** Hands the current track to the remote engine, or resolves its URL and opens it at [startMs]. */
    private fun startCurrent(startMs: Long, paused: Boolean = false) {
        val track = playlist.currentTrack ?: return stopEngine()
        radio = null
        currentTrackId = track.id
        startPositionMs = startMs
        startPaused = paused
        playInstance++
        remote?.let {
            it.onTrackChanged(track)
            publish()
            return
        }
        val url = streamUrlFor(track)
        if (url == null) {
            // The song before does not go on sounding under this one.
            System.err.println("RenleVo: no stream for \"${track.title}\": not signed in to a server, or not downloaded in Offline Mode")
            return stopEngine()
        }
        val gainDb = ReplayGainCalculator.gainFor(
            ReplayGainCalculator.resolveMode(replayGain.mode, playlist.tracks), replayGain, track,
        )
        currentTrackUrl = null
        scope.launch(Dispatchers.IO) {
            val resolved = runCatching { urlResolver(track, url) }.getOrDefault(url)
            synchronized(this@PlayerController) {
                // A later start took over while the URL was resolved.
                if (currentTrackId != track.id || startPositionMs != startMs) return@launch
                engine?.setGainDb(if (directPlayback) 0f else gainDb)
                startTrack(resolved, startMs, startPaused)
            }
        }
        publish()
    }

    fun startTrack(url: String, startMs: Long, paused: Boolean = false) {
        currentTrackUrl = url
        startTimestamp = System.currentTimeMillis()
        val e = engine ?: return
        if (paused) e.playPaused(url, startMs) else e.play(url, startMs)
        publish()
    }

    /** Clears the end-of-queue mark after a track was opened again. */
    fun resetPlayback() {
        reachedEnd = false
        publish()
    }

    private fun publish() {
        val e = engine
        val r = remote
        val next = synchronized(this) {
            val track = playlist.currentTrack
            val loaded = radio != null || (track != null && currentTrackId == track.id)
            val position = if (loaded) livePositionMs() else 0L
            val target = seekTarget
            if (target != null && (e == null || kotlin.math.abs(position - target) < SEEK_SETTLED_MS)) seekTarget = null
            val tagged = (track?.duration ?: 0) * 1000L
            DesktopPlaybackState(
                queue = playlist.tracks,
                index = playlist.index,
                playlistMixInUpNext = playlistMix,
                isPlaying = if (r != null) r.isPlaying() else loaded && e?.isPlaying() == true,
                isBuffering = r == null && loaded && e?.isBuffering() == true,
                positionMs = position,
                durationMs = if (r == null && loaded) e?.getDuration()?.takeIf { it > 0 } ?: tagged else tagged,
                shuffleEnabled = playlist.shuffleEnabled,
                smartShuffle = smartShuffleController.state.isOn,
                smartShuffleAvailable = smartShuffleController.canFetch(blocked = false),
                smartShuffleSuggestedIds = smartShuffleController.state.suggestedIds,
                repeatMode = playlist.repeatMode,
                radio = radio,
                playInstance = playInstance.takeIf { loaded && radio == null },
                bufferedPositionMs = if (r == null && loaded) e?.getBufferedPosition() ?: 0L else 0L,
                reachedEndOfQueue = reachedEnd,
                isLiveStream = radio != null,
                playbackSpeed = speed,
                canSeek = radio == null,
                engine = engineState,
                guardedPositionMsOrNull = seekTarget,
            )
        }
        _state.value = next
    }

    private companion object {
        const val TICK_MS = 250L
        const val RESTART_THRESHOLD_MS = 3_000L
        const val SEEK_SETTLED_MS = 1_500L
    }
}
