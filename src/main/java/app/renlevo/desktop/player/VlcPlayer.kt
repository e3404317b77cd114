/*
 * Drives audio playback through the native libVLC library, keeping one active media player plus a
 * lazily made second instance that has time stretching turned off. Every public call opens media,
 * issues commands or reads state on whichever player is current. libVLC events, which arrive on
 * libVLC threads, only update volatile fields before queuing listener calls and any follow-up
 * libVLC work on one daemon executor. A generation counter is bumped on each open, pause, stop and
 * release, so queued retries and uncork checks can see that they no longer apply. Output, device,
 * volume, equalizer and rate are stored, so they can be re-applied whenever the player is
 * replaced.
 */
package app.renlevo.desktop.player

import app.renlevo.android.api.UserAgentBuilder
import app.renlevo.android.model.DemuxPolicy
import app.renlevo.android.model.GainMode
import app.renlevo.android.model.PlaybackSpeedUtil
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.desktop.player.libvlc.LibVlc
import app.renlevo.desktop.player.libvlc.LibVlcEventCallback
import app.renlevo.desktop.player.libvlc.LibVlcLoader
import app.renlevo.desktop.player.libvlc.PlayerStates
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Desktop [PlaybackEngine] backed by libVLC through JNA.
 *
 * libVLC events arrive on libVLC's own threads; everything that calls back
 * into libVLC or into the listener is handed to a single daemon executor.
 */
class VlcPlayer private constructor(
    private val vlc: LibVlc,
    private val instance: Pointer,
    /** The active media player; replaced when the player has to be recreated. */
    @Volatile private var player: Pointer,
    private val locationFor: (String) -> String,
) : PlaybackEngine {

    /**
     * Read by queued tasks at the moment they run, so a listener cleared by release is never
     * called afterwards.
     */
    private var listener: PlaybackEngine.PlaybackListener? = null

    /** The URL in play, so the output can be re-opened on it. */
    @Volatile private var mediaUri: String? = null

    /** Whether the media in play was opened as a live stream. */
    @Volatile private var live = false

    /** Whether the current media opened through the icyx rewrite and has not filled its cache yet. */
    @Volatile private var httpSource = false

    /** A URL opened without the icyx rewrite, used while re-opening a station over http. */
    @Volatile private var retryUrl: String? = null

    /** The position a resume continues from when the output has to be re-opened. */
    @Volatile private var resumeTimeMs = 0L

    /** Set while a media transition passes, so the transient Stopped state is not reported as a stop. */
    @Volatile private var switching = false

    /** The selected audio backend and device, re-applied to every new player. */
    @Volatile private var outputName: String? = null

    /**
     * The device chosen through setOutput, re-applied on every open, on a replaced player and on a
     * prepared deck; null leaves the backend's default device.
     */
    @Volatile private var deviceId: String? = null

    /** The volume last written, in percent, or -1 before one was applied. */
    @Volatile private var volume = -1

    /** The playback rate the player was last handed. */
    @Volatile private var rate = 1f

    /**
     * Whether the instance without time stretching (the pitch follows the speed)
     * is wanted, and whether the player currently runs on it.
     */
    @Volatile private var pitchWanted = false

    /**
     * Whether the current player was created on the instance without time stretching; only
     * switchInstance changes it, after a successful replacement.
     */
    @Volatile private var pitchApplied = false

    /** The second libVLC instance, created with time stretching disabled. */
    @Volatile private var timeStretchInstance: Pointer? = null

    /** Bumped on every player transition, so stale work can tell it no longer applies. */
    @Volatile private var generation = 0

    /** Whether a check that the last uncork took is already queued. */
    @Volatile private var uncorkScheduled = false

    /**
     * A single thread runs all queued work in order, so listener calls and libVLC commands issued
     * from events never overlap each other.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "renlevo-libvlc").apply { isDaemon = true }
    }

    /** The filled share of the network cache, in percent. */
    @Volatile private var cachePercent = 100f

    /** Set from opening until the player starts, pauses, stops or fails. */
    @Volatile private var buffering = false

    /** Whether the media being opened has to be paused as soon as it plays. */
    @Volatile private var resumePending = false

    /**
     * Once set it is never cleared; submit drops queued blocks and most entry points return early
     * after it.
     */
    @Volatile private var released = false

    /**
     * Runs on libVLC's event threads, so it only writes volatile fields here and defers every
     * listener call and libVLC call to the executor.
     */
    private val eventListener = object : LibVlcEventCallback {
        override fun callback(event: Pointer, userData: Pointer?) {
            when (event.getInt(0)) {
                EVENT_MEDIA_PLAYER_OPENING -> {
                    buffering = true
                    cachePercent = 0f
                    // Opening resets the cache fill to 0, so getBufferedPosition reports no
                    // read-ahead until buffering events come in.
                    submit { getListener()?.onStateChanged() }
                }
                EVENT_MEDIA_PLAYER_BUFFERING -> {
                    // The cache fill is read at byte 16 of the event; if the read throws, the fill
                    // is taken as complete.
                    val percent = runCatching { event.getFloat(16) }.getOrDefault(100f)
                    cachePercent = percent.coerceIn(0f, 100f)
                    // A full cache means the rewritten open delivered data, so a later end or
                    // error is reported normally and no http retry follows.
                    if (cachePercent >= 100f) httpSource = false
                    submit { getListener()?.onStateChanged() }
                }
                EVENT_MEDIA_PLAYER_PLAYING -> {
                    buffering = false
                    switching = false
                    submit {
                        // Checked on the executor rather than on the event thread, so the pause is
                        // issued after any work queued before it, such as an earlier open.
                        if (resumePending) {
                            // The media was opened to stay paused at its start position.
                            resumePending = false
                            vlc.libvlc_media_player_set_pause(player, 1)
                        }
                        getListener()?.onStateChanged()
                    }
                }
                EVENT_MEDIA_PLAYER_PAUSED -> {
                    buffering = false
                    submit {
                        // Remembers where the pause landed, negative times stored as 0, so
                        // reopenAt has a position to fall back on when get_time has none.
                        resumeTimeMs = vlc.libvlc_media_player_get_time(player).coerceAtLeast(0)
                        getListener()?.onStateChanged()
                    }
                }
                EVENT_MEDIA_PLAYER_STOPPED -> {
                    // Only the current player's stop clears the times; a Stopped from a replaced
                    // player must not wipe the position of the new one.
                    if (isCurrentPlayer(event)) resetTimes()
                    buffering = false
                    // A Stopped raised during an open, replacement or explicit stop only refreshes
                    // the state; onStopped is sent only when no transition is marked.
                    if (switching) {
                        switching = false
                        submit { getListener()?.onStateChanged() }
                    } else {
                        submit {
                            getListener()?.onStateChanged()
                            getListener()?.onStopped()
                        }
                    }
                }
                EVENT_MEDIA_PLAYER_END_REACHED -> {
                    buffering = false
                    // Marks a transition, so the Stopped that may follow an ended or failed open
                    // is reported as a state change and not as a stop.
                    switching = true
                    if (httpSource) {
                        // The icyx open ended before any audio: try the station over http.
                        httpSource = false
                        // The generation is captured now; if another open, pause or stop happens
                        // before the task runs, reopenOverHttp finds a newer generation and does
                        // nothing.
                        val openGeneration = generation
                        // After an end, the retry keeps bypassing the rewrite for this URL
                        // (keepBypass true); after an error the previous retry URL is restored
                        // once the open is done.
                        submit { reopenOverHttp(openGeneration, true) }
                    } else {
                        submit { getListener()?.onCompletion() }
                    }
                }
                EVENT_MEDIA_PLAYER_ERROR -> {
                    buffering = false
                    switching = true
                    if (httpSource) {
                        httpSource = false
                        val openGeneration = generation
                        submit { reopenOverHttp(openGeneration, false) }
                    } else {
                        submit { getListener()?.onError() }
                    }
                }
                EVENT_MEDIA_PLAYER_TIME_CHANGED -> {
                    if (isCurrentPlayer(event)) {
                        // The time is read at byte 16; if that read fails the last known position
                        // is kept.
                        positionMs = runCatching { event.getLong(16) }.getOrDefault(positionMs)
                    }
                }
                EVENT_MEDIA_PLAYER_LENGTH_CHANGED -> {
                    if (isCurrentPlayer(event)) {
                        durationMs = runCatching { event.getLong(16) }.getOrDefault(durationMs)
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Attached to each media opened through openOn; it reacts only to changes of the now-playing
     * or title field and ignores every other meta change.
     */
    private val mediaEventListener = object : LibVlcEventCallback {
        override fun callback(event: Pointer, userData: Pointer?) {
            if (event.getInt(0) != EVENT_MEDIA_META_CHANGED) return
            val field = runCatching { event.getInt(16) }.getOrNull()
            if (field != META_NOW_PLAYING && field != META_TITLE) return
            submit {
                // Reads the media the player holds when the task runs, not the one that raised the
                // event; get_media returns a new reference, released in the finally block.
                val media = vlc.libvlc_media_player_get_media(player) ?: return@submit
                try {
                    // A stream's now-playing text takes precedence over its title; either one is
                    // null when libVLC reports nothing or a blank string.
                    val title = readMeta(media, META_NOW_PLAYING)
                        ?: readMeta(media, META_TITLE)
                    val artist = readMeta(media, META_ARTIST)
                    getListener()?.onMetadata(artist, title)
                } finally {
                    vlc.libvlc_media_release(media)
                }
            }
        }
    }

    /**
     * -1 until a start position or time event sets it; getPosition reports it as 0.
     */
    @Volatile
    private var positionMs = -1L

    /**
     * -1 until libVLC reports a length; getDuration reports it as 0, which is also the answer for
     * any non-positive value.
     */
    @Volatile
    private var durationMs = -1L

    /** Speed and Keep pitch as last requested. */
    @Volatile private var speed = 1f

    /**
     * Together with speed it decides in open and setSpeed whether the instance without time
     * stretching is wanted.
     */
    @Volatile private var keepPitch = true

    /**
     * The equalizer currently handed to the player, also handed to prepared decks; applyEqualizer
     * replaces and frees it.
     */
    @Volatile
    private var equalizer: Pointer? = null

    /**
     * Equalizer settings as last requested; kept apart from equalizer so applyEqualizer can
     * rebuild it whenever gainDb changes.
     */
    @Volatile private var eqEnabled = false

    @Volatile private var eqBands: List<Float> = emptyList()

    @Volatile private var eqPreamp = 0f

    /** Extra gain in dB, added to the equalizer's preamp. */
    @Volatile private var gainDb = 0f

    /** Whether the loaded libVLC is a 3.x release, detected by its version string. */
    private val isVlc3: Boolean by lazy {
        // Any version string that does not start with "3.", or a failed call, counts as a later
        // release; seek and applyDevice use the flag to choose between the two native signatures.
        runCatching { vlc.libvlc_get_version() }.getOrNull()?.startsWith("3.") ?: false
    }

    /** Maps a URL to an extra media option, or null for none. */
    @Volatile private var locationMapper: (String) -> String? = { url -> DemuxPolicy.getDemuxByExtension(url) }

    fun getListener(): PlaybackEngine.PlaybackListener? = listener

    override fun setListener(listener: PlaybackEngine.PlaybackListener?) {
        this.listener = listener
    }

    /**
     * Falls back to the main instance if the player is marked as being on the other instance but
     * that instance is null.
     */
    private fun pickInstance(): Pointer = if (pitchApplied) timeStretchInstance ?: instance else instance

    /** Runs work on the player thread without letting a failure escape. */
    private fun submit(block: () -> Unit) {
        // The outer runCatching absorbs the rejection the executor throws after shutdown; the
        // inner one stops any failure of the block from reaching the executor thread.
        runCatching { executor.execute { if (!released) runCatching(block) } }
    }

    /**
     * The native string is copied into a Java String before libvlc_free runs in the finally block,
     * which frees it even when getString throws.
     */
    private fun readMeta(media: Pointer, field: Int): String? {
        val pointer = vlc.libvlc_media_get_meta(media, field) ?: return null
        return try {
            pointer.getString(0).takeIf { it.isNotBlank() }
        } finally {
            vlc.libvlc_free(pointer)
        }
    }

    /**
     * Attaches to whatever player the field holds now, so replacePlayer must assign the new player
     * first and call this afterwards.
     */
    private fun attachEvents() {
        val mgr = vlc.libvlc_media_player_event_manager(player) ?: return
        val eventTypes = intArrayOf(
            EVENT_MEDIA_PLAYER_OPENING,
            EVENT_MEDIA_PLAYER_BUFFERING,
            EVENT_MEDIA_PLAYER_PLAYING,
            EVENT_MEDIA_PLAYER_PAUSED,
            EVENT_MEDIA_PLAYER_STOPPED,
            EVENT_MEDIA_PLAYER_END_REACHED,
            EVENT_MEDIA_PLAYER_ERROR,
            EVENT_MEDIA_PLAYER_TIME_CHANGED,
            EVENT_MEDIA_PLAYER_LENGTH_CHANGED,
        )
        for (event in eventTypes) {
            vlc.libvlc_event_attach(mgr, event, eventListener, null)
        }
    }

    private fun resetTimes() {
        positionMs = -1
        durationMs = -1
    }

    /** Whether the event belongs to the current player and not to one it replaced. */
    private fun isCurrentPlayer(event: Pointer): Boolean =
        runCatching { event.getPointer(8) == player }.getOrDefault(false)

    /**
     * Maps the -1 sentinel to 0; any known position is returned as it stands.
     */
    override fun getPosition(): Long = if (positionMs >= 0) positionMs else 0

    override fun hasMedia(): Boolean {
        // get_media hands back its own reference, so the media is released right away and only its
        // presence is reported.
        val media = vlc.libvlc_media_player_get_media(player) ?: return false
        vlc.libvlc_media_release(media)
        return true
    }

    override fun getDuration(): Long = if (durationMs > 0) durationMs else 0

    override fun isSeekable(): Boolean = vlc.libvlc_media_player_is_seekable(player) != 0

    /**
     * Adds the filled share of the 3000 ms network cache to the position: at 10000 ms with the
     * cache half full, 1500 ms is added, giving 11500 ms before clampedSum is given the duration.
     */
    override fun getBufferedPosition(): Long =
        clampedSum(getPosition(), (DEFAULT_LIVE_BUFFER_MS * (cachePercent / 100f)).toLong(), getDuration())

    override fun isPlaying(): Boolean = vlc.libvlc_media_player_get_state(player) == STATE_PLAYING

    override fun isPaused(): Boolean = vlc.libvlc_media_player_get_state(player) == STATE_PAUSED

    override fun isFinished(): Boolean = vlc.libvlc_media_player_get_state(player) == STATE_ENDED

    /**
     * The flag covers the time between the Opening event and libVLC's state catching up; otherwise
     * the native opening and buffering states count too.
     */
    override fun isBuffering(): Boolean {
        if (buffering) return true
        val state = vlc.libvlc_media_player_get_state(player)
        return state == STATE_OPENING || state == STATE_BUFFERING
    }

    override fun play(url: String, startPositionMs: Long) {
        open(url, startPositionMs, false, false)
    }

    override fun playLive(url: String) {
        open(url, 0L, false, true)
    }

    override fun playPaused(url: String, startPositionMs: Long) {
        open(url, startPositionMs, true, false)
    }

    /**
     * Bumping the generation first stops any pending uncork check or http retry from acting on the
     * media that this open replaces.
     */
    private fun open(url: String, startPositionMs: Long, paused: Boolean, newLive: Boolean) {
        generation++
        pitchWanted = !newLive && PlaybackSpeedUtil.needsSpeedBadge(speed.toDouble(), keepPitch)
        // The instance is switched before the media is created, because openOn builds the media on
        // pickInstance and plays it on the new player.
        if (pitchWanted != pitchApplied) {
            switchInstance(pitchWanted)
        }
        // A live stream always plays at rate 1, whatever speed was requested.
        applyRate(if (newLive) 1f else speed)
        mediaUri = url
        live = newLive
        resumeTimeMs = 0L
        // When the player refuses the new media, whether because the media cannot be created or
        // because play fails, it is replaced by a new player on the same instance and the open is
        // tried once more; a second failure is not reported.
        if (!openOn(player, url, startPositionMs, paused, newLive)) {
            System.err.println("[audio] play refused for this media player, recreating it")
            if (recreatePlayer()) {
                openOn(player, url, startPositionMs, paused, newLive)
            }
        }
    }

    private fun openOn(target: Pointer, url: String, startPositionMs: Long, paused: Boolean, newLive: Boolean): Boolean {
        val location = resolveLocation(url, newLive)
        val media = vlc.libvlc_media_new_location(pickInstance(), location) ?: return false
        // Only a location the rewrite turned into an icy URL is marked, so only those opens can
        // lead to an http retry on early end or error.
        httpSource = PlaylistUrls.isIcyUrl(location)
        // Live streams pass no URL, so they get neither the location mapper's option nor the user
        // agent option, only caching and the live options below.
        buildMediaOptions(startPositionMs, if (!newLive) url else null).forEach { option ->
            vlc.libvlc_media_add_option(media, option)
        }
        if (newLive) {
            LiveStreamOptions.options.forEach { option ->
                vlc.libvlc_media_add_option(media, option)
            }
        }
        vlc.libvlc_media_event_manager(media)?.let { vlc.libvlc_event_attach(it, EVENT_MEDIA_META_CHANGED, mediaEventListener, null) }
        // Both flags are set before set_media and play, so the Playing and Stopped events these
        // calls raise already see them.
        resumePending = paused
        switching = true
        vlc.libvlc_media_player_set_media(target, media)
        // Here the playing position becomes the requested start, with negative values taken as 0;
        // the length stays unknown until libVLC reports one.
        if (target == player) {
            positionMs = startPositionMs.coerceAtLeast(0)
            durationMs = -1
        }
        // The player has its own reference to the media after set_media, so this one is dropped.
        vlc.libvlc_media_release(media)
        deviceId?.let { applyDevice(target, it) }
        // The volume is written before play and again once play succeeds, so a starting output
        // keeps the stored level.
        if (volume >= 0) {
            vlc.libvlc_audio_set_volume(target, volume)
        }
        val started = vlc.libvlc_media_player_play(target) == 0
        if (started && volume >= 0) {
            vlc.libvlc_audio_set_volume(target, volume)
        }
        return started
    }

    /** Resolves the URL, rewriting it for a live open unless it is being retried without the rewrite. */
    private fun resolveLocation(url: String, newLive: Boolean): String {
        val resolved = locationFor(url)
        // A URL currently being retried over http is passed on as resolved, without the icy
        // rewrite.
        if (retryUrl == url) return resolved
        return PlaylistUrls.rewriteHttpToIcy(url, resolved, newLive)
    }

    private fun reopenOverHttp(openGeneration: Int, keepBypass: Boolean) {
        // matchesIndex gets the captured generation, the current one and the released flag; when
        // it rejects them, a newer open or a release has overtaken this retry.
        if (!matchesIndex(openGeneration, generation, released)) return
        val url = mediaUri ?: return
        System.err.println("[audio] station: the icyx open ended before any audio, re-opening it over http")
        // retryUrl is set only for the time of the open, unless keepBypass holds, in which case it
        // stays set and later opens of the same URL skip the rewrite too.
        val previous = retryUrl
        retryUrl = url
        try {
            // The station is opened again as live from the start, which also bumps the generation
            // and resets the resume time.
            open(url, 0L, false, true)
        } finally {
            if (!keepBypass) {
                retryUrl = previous
            }
        }
    }

    override fun resume() {
        if (released) return
        val state = vlc.libvlc_media_player_get_state(player)
        // A player with no active input cannot be unpaused, so the media is opened again at the
        // remembered position instead.
        if (!PlayerStates.isActiveState(state)) {
            reopenAt("state=$state has no input to uncork")
            return
        }
        vlc.libvlc_media_player_set_pause(player, 0)
        // At most one check is queued at a time; further resumes before it ends only repeat the
        // unpause.
        if (uncorkScheduled) return
        uncorkScheduled = true
        val uncorkGeneration = generation
        submit { awaitUncork(uncorkGeneration) }
    }

    /** Waits up to 600ms for an uncork to take, and re-opens the output if it did not. */
    private fun awaitUncork(uncorkGeneration: Int) {
        try {
            // Polls every 40 ms for up to 600 ms, about 15 checks, and blocks the executor thread
            // meanwhile, so work submitted later waits for it.
            val deadline = System.currentTimeMillis() + 600L
            while (System.currentTimeMillis() < deadline) {
                if (!matchesIndex(uncorkGeneration, generation, released)) return
                // A busy state means the uncork took, so no re-open is needed.
                if (PlayerStates.isBusyState(vlc.libvlc_media_player_get_state(player))) return
                Thread.sleep(40L)
            }
            // Checked again after the wait, since a pause, open or stop during those 600 ms makes
            // the re-open stale.
            if (!matchesIndex(uncorkGeneration, generation, released)) return
            val state = vlc.libvlc_media_player_get_state(player)
            if (!PlayerStates.isBusyState(state)) {
                reopenAt("uncork did not take within 600ms, state=$state")
            }
        } finally {
            // Cleared on every way out, including the early returns, so the next resume can queue
            // a new check.
            uncorkScheduled = false
        }
    }

    private fun reopenAt(reason: String) {
        val url = mediaUri ?: return
        // A live time above 0 wins; otherwise the time saved at the last pause is used. For
        // example, get_time returning -1 with 42000 stored logs 42s and reopens at 42000 ms.
        val resumeAt = vlc.libvlc_media_player_get_time(player).takeIf { it > 0 } ?: resumeTimeMs
        System.err.println("[audio] resume: $reason, re-opening the output at ${resumeAt / 1000}s")
        // Keeps the live flag of the media in play, so a station reopens as a live stream.
        open(url, resumeAt.coerceAtLeast(0), false, live)
    }

    private fun recreatePlayer(): Boolean = replacePlayer(pickInstance())

    /** Swaps in a new player on [owner], carrying over output, device, volume, equalizer and rate. */
    private fun replacePlayer(owner: Pointer): Boolean {
        if (released) return false
        val fresh = vlc.libvlc_media_player_new(owner) ?: return false
        val old = player
        // The swap comes first, so the time reset and event attachment below act on the new
        // player.
        player = fresh
        resetTimes()
        attachEvents()
        // The settings are carried over as one block, so a failing call stops the ones after it
        // without aborting the swap.
        runCatching {
            outputName?.let { vlc.libvlc_audio_output_set(fresh, it) }
            deviceId?.let { applyDevice(fresh, it) }
            if (volume >= 0) {
                vlc.libvlc_audio_set_volume(fresh, volume)
            }
            equalizer?.let { vlc.libvlc_media_player_set_equalizer(fresh, it) }
            if (rate != 1f) {
                vlc.libvlc_media_player_set_rate(fresh, rate)
            }
        }
        // The old player's stop raises a Stopped that isCurrentPlayer rejects for the times; this
        // flag keeps it from reaching the listener as onStopped.
        switching = true
        runCatching { vlc.libvlc_media_player_stop(old) }
        runCatching { vlc.libvlc_media_player_release(old) }
        return true
    }

    private fun switchInstance(noStretch: Boolean) {
        if (released) return
        val owner = if (noStretch) {
            // The instance without time stretching is created at most once, from the same
            // arguments plus the no-stretch flag, and kept for later switches.
            timeStretchInstance ?: runCatching {
                val args = buildArgs() + "--no-audio-time-stretch"
                vlc.libvlc_new(args.size, args)
            }.getOrNull()?.also { timeStretchInstance = it }
        } else {
            instance
        }
        // When that instance cannot be created, the wanted state is set back to the applied one,
        // so isPitchChangePending reports no pending change.
        if (owner == null) {
            System.err.println("[audio] Keep pitch off: no libVLC instance without time stretch, keeping the pitch")
            pitchWanted = pitchApplied
            return
        }
        if (replacePlayer(owner)) {
            pitchApplied = noStretch
        } else {
            pitchWanted = pitchApplied
        }
    }

    override fun setSpeed(speed: Float, keepPitch: Boolean) {
        if (released) return
        // The speed is stored in its sanitized form even for live media; live media then return
        // early, so the new speed is only applied at the next non-live open.
        this.speed = PlaybackSpeedUtil.sanitizeSpeed(speed.toDouble()).toFloat()
        this.keepPitch = keepPitch
        if (live) return
        // Once the player runs without time stretching and keep pitch is off, it stays wanted even
        // at a speed that needs no badge, so turning pitch back on is the only way back.
        pitchWanted = PlaybackSpeedUtil.needsSpeedBadge(this.speed.toDouble(), keepPitch) || pitchApplied && !keepPitch
        applyRate(this.speed)
    }

    private fun applyRate(rate: Float) {
        // Equal rates are skipped, which also keeps replacePlayer and prepare from repeating a
        // rate the player already has.
        if (rate == this.rate) return
        this.rate = rate
        vlc.libvlc_media_player_set_rate(player, rate)
    }

    /** Whether a speed change needs the other libVLC instance, which only the next open switches to. */
    override fun isPitchChangePending(): Boolean = pitchWanted != pitchApplied

    override fun pause() {
        // The bump cancels an uncork check queued by an earlier resume.
        generation++
        resumeTimeMs = vlc.libvlc_media_player_get_time(player).coerceAtLeast(0)
        vlc.libvlc_media_player_set_pause(player, 1)
    }

    override fun stop() {
        // The flag makes the Stopped event that follows report as a state change only, without
        // onStopped.
        generation++
        switching = true
        vlc.libvlc_media_player_stop(player)
    }

    /**
     * The stored position is updated at once, so getPosition shows the target before libVLC
     * reports a new time.
     */
    override fun seek(positionMs: Long) {
        val ms = positionMs.coerceAtLeast(0)
        this.positionMs = ms
        val length = vlc.libvlc_media_player_get_length(player)
        // Seeks go by fraction of the length: 30000 ms into a 120000 ms track gives 0.25; a target
        // of 0 gives 0.0 even when the length is unknown.
        val fraction = if (ms == 0L) {
            0.0
        } else {
            if (length <= 0) {
                // No length to scale by: seek by time instead.
                vlc.libvlc_media_player_set_time(player, ms)
                return
            }
            (ms.toDouble() / length).coerceIn(0.0, 1.0)
        }
        // libVLC 3 takes a float position; later releases take a double plus a flag, passed as
        // false here.
        if (isVlc3) {
            vlc.libvlc_media_player_set_position(player, fraction.toFloat())
        } else {
            vlc.libvlc_media_player_set_position(player, fraction, false)
        }
    }

    /**
     * Idempotent: only the first call marks the engine released and queues the native cleanup.
     */
    override fun release() {
        if (released) return
        released = true
        generation++
        setListener(null)
        switching = true
        runCatching {
            // Queued directly instead of through submit, because submit skips every block once
            // released is set.
            executor.execute {
                runCatching { vlc.libvlc_media_player_release(player) }
                runCatching { equalizer?.let { vlc.libvlc_audio_equalizer_release(it) } }
                runCatching { vlc.libvlc_release(instance) }
                runCatching { timeStretchInstance?.let { vlc.libvlc_release(it) } }
            }
        }
        // shutdown lets the cleanup task queued just before it run, while submit now drops new
        // work.
        executor.shutdown()
    }

    override fun setVolume(volume: Float) = submit { applyVolume(volume) }

    override fun setGainDb(gainDb: Float) = submit {
        // An unchanged gain is ignored, so the equalizer is not rebuilt for nothing.
        if (gainDb != this.gainDb) {
            this.gainDb = gainDb
            applyEqualizer()
        }
    }

    override fun setEqualizer(enabled: Boolean, bands: List<Float>, preamp: Float) = submit {
        eqEnabled = enabled
        eqBands = bands
        eqPreamp = preamp
        applyEqualizer()
    }

    private fun applyVolume(volume: Float) {
        // Clamped to 0..1 and scaled to a whole percent: 0.755 gives 75 and 1.3 gives 100.
        val percent = (volume.coerceIn(0f, 1f) * 100).toInt()
        this.volume = percent
        vlc.libvlc_audio_set_volume(player, percent)
    }

    /** Builds a new libVLC equalizer from the current settings, or removes it when nothing is to be applied. */
    private fun applyEqualizer() {
        val enabled = eqEnabled
        val bands = if (enabled) eqBands else emptyList()
        val preamp = if (enabled) eqPreamp else 0f
        val previous = equalizer
        // With the equalizer off and no extra gain there is nothing to apply, so the player's
        // equalizer is removed.
        if (!enabled && gainDb == 0f) {
            vlc.libvlc_media_player_set_equalizer(player, null)
            equalizer = null
        } else {
            // If libVLC cannot create an equalizer, the old one stays on the player and the
            // settings are left unapplied.
            val eq = vlc.libvlc_audio_equalizer_new() ?: return
            // Extra bands are ignored and missing bands keep libVLC's default; each amplitude is
            // clamped to ±20 dB.
            val count = Math.min(bands.size, vlc.libvlc_audio_equalizer_get_band_count())
            for (index in 0 until count) {
                vlc.libvlc_audio_equalizer_set_amp_at_index(eq, bands[index].coerceIn(-20f, 20f), index)
            }
            // The preamp is 12 plus the user preamp plus the gain, clamped to ±20: preamp -3 with
            // gain 4 gives 13, and a disabled equalizer with gain 2 gives flat bands at 14.
            vlc.libvlc_audio_equalizer_set_preamp(eq, (12f + preamp + gainDb).coerceIn(-20f, 20f))
            vlc.libvlc_media_player_set_equalizer(player, eq)
            equalizer = eq
        }
        // The old equalizer is freed only after the player has been handed the new one or none.
        previous?.let { vlc.libvlc_audio_equalizer_release(it) }
    }

    /** Enumerates the audio backends libVLC can output to. */
    fun listOutputs(): List<Output> {
        val head = vlc.libvlc_audio_output_list_get(instance) ?: return emptyList()
        return try {
            // The output list's next pointer is the third pointer-sized field, so its slot index
            // is 2.
            walkList(head, 2, ::readOutput)
        } finally {
            vlc.libvlc_audio_output_list_release(head)
        }
    }

    /** Enumerates the output devices the named `backend` exposes. */
    fun listDevices(backend: String?): List<Device> {
        if (released) return emptyList()
        // Probe with a throwaway player so the live player is not disturbed.
        val probe = vlc.libvlc_media_player_new(instance) ?: return emptyList()
        return try {
            // A backend that cannot be selected yields an empty list; a null backend enumerates
            // the probe's default backend.
            if (backend != null && vlc.libvlc_audio_output_set(probe, backend) != 0) {
                emptyList()
            } else {
                enumerateDevices(probe)
            }
        } finally {
            vlc.libvlc_media_player_release(probe)
        }
    }

    private fun enumerateDevices(probe: Pointer): List<Device> {
        val head = vlc.libvlc_audio_output_device_enum(probe) ?: return emptyList()
        return try {
            // The device list's next pointer is the first field, so its slot index is 0.
            walkList(head, 0, ::readDevice)
        } finally {
            vlc.libvlc_audio_output_device_list_release(head)
        }
    }

    /**
     * Selects the audio `backend` and optional `deviceId`. Returns false when
     * the backend cannot be selected.
     */
    fun setOutput(backend: String?, deviceId: String?): Boolean {
        if (released) return false
        // A rejected backend leaves the stored output and device unchanged; a null backend keeps
        // the player's backend but still stores a null name.
        if (backend != null && vlc.libvlc_audio_output_set(player, backend) != 0) return false
        outputName = backend
        this.deviceId = deviceId
        deviceId?.let { applyDevice(player, it) }
        return true
    }

    private fun applyDevice(target: Pointer, deviceId: String) {
        // libVLC 3 takes a module argument, passed as null here; later releases take only the
        // device id.
        if (isVlc3) {
            vlc.libvlc_audio_output_device_set(target, null, deviceId)
        } else {
            vlc.libvlc_audio_output_device_set(target, deviceId)
        }
    }

    /** Walks a native linked list whose next pointer sits at slot `nextIndex`, reading at most 512 nodes. */
    private fun <T> walkList(head: Pointer, nextIndex: Int, read: (Pointer) -> T?): List<T> {
        val items = ArrayList<T>()
        var node: Pointer? = head
        var visited = 0
        // The counter caps the walk at 512 nodes, so a list that never ends in null stops there;
        // nodes the reader rejects are skipped but still counted.
        while (node != null && visited++ < 512) {
            read(node)?.let { items.add(it) }
            // The next pointer sits at the given slot, times the pointer size of the running
            // platform.
            node = node.getPointer(POINTER_SIZE.toLong() * nextIndex)
        }
        return items
    }

    override fun setReplayGain(mode: GainMode, settings: ReplayGainSettings) = Unit

    private fun buildMediaOptions(startPositionMs: Long, url: String?): List<String> {
        // Every media gets 3000 ms of network caching; a start of 90500 ms adds
        // ":start-time=90.5".
        val options = mutableListOf(":network-caching=3000")
        if (startPositionMs > 0) options.add(":start-time=${startPositionMs / 1000.0}")
        // The mapper may return null, in which case no option is added.
        url?.let { locationMapper(it) }?.let { options.add(it) }
        UserAgentOptions.buildUserAgent(url)?.let { options.add(it) }
        return options
    }

    /** Installs the mapper for extra media options, falling back to the by-extension demux guess when it returns null. */
    override fun setTitleFormatter(formatter: (String) -> String?) {
        // The given function wins for every URL it maps; for the rest, the by-extension demux
        // guess from DemuxPolicy applies.
        locationMapper = { url -> formatter(url) ?: DemuxPolicy.getDemuxByExtension(url) }
    }

    /** Opens `url` on a separate player for a gapless or crossfaded handover, or returns null. */
    override fun prepare(url: String, startPositionMs: Long, volume: Float): PlaybackEngine.PlaybackBackend? {
        if (released) return null
        // The deck is built on the same instance as the current player and given its output,
        // device and equalizer, but its volume comes from the argument.
        val owner = pickInstance()
        val deck = vlc.libvlc_media_player_new(owner) ?: return null
        val loaded = runCatching {
            outputName?.let { vlc.libvlc_audio_output_set(deck, it) }
            deviceId?.let { applyDevice(deck, it) }
            equalizer?.let { vlc.libvlc_media_player_set_equalizer(deck, it) }
            val media = vlc.libvlc_media_new_location(owner, locationFor(url))
            if (media == null) {
                false
            } else {
                buildMediaOptions(startPositionMs, url).forEach { option ->
                    vlc.libvlc_media_add_option(media, option)
                }
                vlc.libvlc_media_player_set_media(deck, media)
                vlc.libvlc_media_release(media)
                vlc.libvlc_audio_set_volume(deck, volumePercent(volume))
                // Only a rate other than 1 is passed on, matching the player's stored rate.
                if (rate != 1f) vlc.libvlc_media_player_set_rate(deck, rate)
                vlc.libvlc_media_player_play(deck) == 0
            }
        }.getOrDefault(false)
        // Any failure, whether media creation, an exception or a refused play, releases the deck
        // and returns null.
        if (!loaded) {
            runCatching { vlc.libvlc_media_player_release(deck) }
            return null
        }
        // The volume is written again after play, as openOn does for the main player.
        vlc.libvlc_audio_set_volume(deck, volumePercent(volume))
        return VlcDeck(vlc, deck, ::submit)
    }

    /**
     * Same scaling as applyVolume, but the result is not stored.
     */
    private fun volumePercent(volume: Float): Int = (volume.coerceIn(0f, 1f) * 100).toInt()

    private fun readOutput(node: Pointer): Output? {
        // libvlc_audio_output_t is { psz_name, psz_description, p_next }.
        val name = node.getPointer(0)?.getString(0) ?: return null
        val description = node.getPointer(POINTER_SIZE.toLong())?.getString(0) ?: name
        return Output(name, description)
    }

    private fun readDevice(node: Pointer): Device? {
        // libvlc_audio_output_device_t is { p_next, psz_device, psz_description }.
        val id = node.getPointer(POINTER_SIZE.toLong())?.getString(0) ?: return null
        val description = node.getPointer(POINTER_SIZE.toLong() * 2)?.getString(0) ?: id
        return Device(id, description)
    }

    data class Device(val id: String, val description: String)

    /** Media options added to every live stream. */
    object LiveStreamOptions {
        val options: List<String> = listOf(
            ":prefetch-buffer-size=1758",
            ":prefetch-read-size=65536",
        )
    }

    data class Output(val name: String, val description: String)

    /** A player opened by [prepare]; seeks and volume changes run through the owner's executor. */
    private class VlcDeck(
        private val vlc: LibVlc,
        private val player: Pointer,
        private val submit: (() -> Unit) -> Unit,
    ) : PlaybackEngine.PlaybackBackend {
        /**
         * Read and set under the lock, so no native call on the deck can overlap with its release
         * being marked.
         */
        private val released = AtomicBoolean(false)
        private val lock = Any()

        override val isReady: Boolean get() = synchronized(lock) {
            if (released.get()) false else vlc.libvlc_media_player_get_state(player) == STATE_PLAYING
        }

        override val isStalled: Boolean get() = synchronized(lock) {
            // A released deck counts as stalled, so callers stop waiting on it.
            if (released.get()) true else vlc.libvlc_media_player_get_state(player) == STATE_ERROR
        }

        override val isEnded: Boolean get() = synchronized(lock) {
            !released.get() && vlc.libvlc_media_player_get_state(player) == STATE_ENDED
        }

        override val startOffset: Long get() = synchronized(lock) {
            // The deck's current playback time, or -1 once released.
            if (released.get()) -1L else vlc.libvlc_media_player_get_time(player)
        }

        override val endOffset: Long get() = synchronized(lock) {
            if (released.get()) -1L else vlc.libvlc_media_player_get_length(player)
        }

        /**
         * The seek and the volume change run later on the owner's executor and are dropped if the
         * deck has been released by then.
         */
        override fun seekTo(positionMs: Long) {
            submit {
                synchronized(lock) {
                    if (!released.get()) {
                        vlc.libvlc_media_player_set_time(player, positionMs)
                    }
                }
            }
        }

        override fun setVolume(volume: Float) {
            submit {
                synchronized(lock) {
                    if (!released.get()) {
                        vlc.libvlc_audio_set_volume(player, (volume.coerceIn(0f, 1f) * 100).toInt())
                    }
                }
            }
        }

        override fun release() {
            synchronized(lock) {
                // Only the first release continues; later calls return at once.
                if (!released.compareAndSet(false, true)) return
            }
            // Stopping a libVLC player can block, so it is done off the caller's thread.
            Thread({
                runCatching { vlc.libvlc_media_player_stop(player) }
                runCatching { vlc.libvlc_media_player_release(player) }
            }, "renlevo-deck-release").apply { isDaemon = true }.start()
        }
    }

    /** Builds the `:http-user-agent` option for http and https URLs. */
    object UserAgentOptions {
        fun buildUserAgent(url: String?, userAgent: String? = UserAgentBuilder.getCachedUserAgent()): String? {
            if (url == null || userAgent.isNullOrBlank()) return null
            val scheme = url.substringBefore(':', "").lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return null
            return ":http-user-agent=$userAgent"
        }
    }

    companion object {
        /** Event type ids from libVLC's `libvlc_event_e`. */
        private const val EVENT_MEDIA_META_CHANGED = 0
        private const val EVENT_MEDIA_PLAYER_OPENING = 258
        private const val EVENT_MEDIA_PLAYER_BUFFERING = 259
        private const val EVENT_MEDIA_PLAYER_PLAYING = 260
        private const val EVENT_MEDIA_PLAYER_PAUSED = 261
        private const val EVENT_MEDIA_PLAYER_STOPPED = 262
        private const val EVENT_MEDIA_PLAYER_END_REACHED = 265
        private const val EVENT_MEDIA_PLAYER_ERROR = 266
        private const val EVENT_MEDIA_PLAYER_TIME_CHANGED = 267
        private const val EVENT_MEDIA_PLAYER_LENGTH_CHANGED = 273

        /** Meta fields from libVLC's `libvlc_meta_t`. */
        private const val META_TITLE = 0
        private const val META_ARTIST = 1
        private const val META_NOW_PLAYING = 12

        /** Player states from libVLC's `libvlc_state_t`. */
        private const val STATE_OPENING = 1
        private const val STATE_BUFFERING = 2
        private const val STATE_PLAYING = 3
        private const val STATE_PAUSED = 4
        private const val STATE_ENDED = 6
        private const val STATE_ERROR = 7

        /** Matches the `:network-caching` option every media gets. */
        private const val DEFAULT_LIVE_BUFFER_MS = 3_000L

        /**
         * Used to find the fields of native list nodes, which are laid out in pointer-sized slots.
         */
        private val POINTER_SIZE = Native.POINTER_SIZE

        fun create(locationFor: (String) -> String = { it }): VlcPlayer {
            // A load failure becomes a PlayerException carrying install instructions, with the
            // cause attached.
            val vlc = try {
                LibVlcLoader.loadLibVlc()
            } catch (t: Throwable) {
                throw PlayerException(
                    "VLC is not installed, so RenleVo cannot play audio. " +
                        "Install it with: apt install vlc (Debian, Ubuntu), " +
                        "dnf install vlc (Fedora), or pacman -S vlc (Arch), " +
                        "then restart RenleVo.",
                    t,
                )
            }
            return try {
                // If the player cannot be created, the instance just made is released before the
                // error is raised; any failure here becomes a PlayerException about the installed
                // version.
                val instance = vlc.libvlc_new(buildArgs().size, buildArgs())
                    ?: error("libvlc_new returned null")
                val player = vlc.libvlc_media_player_new(instance)
                    ?: run {
                        vlc.libvlc_release(instance)
                        error("libvlc_media_player_new returned null")
                    }
                VlcPlayer(vlc, instance, player, locationFor).also { it.attachEvents() }
            } catch (t: Throwable) {
                throw PlayerException(
                    "VLC is installed but RenleVo could not start it. " +
                        "This usually means the installed VLC is too old: " +
                        "version 3 or newer is required.",
                    t,
                )
            }
        }

        /** libVLC args pointing its `--plugin-path` at the bundled plugins directory, if there is one. */
        fun pluginArgs(): Array<String> {
            // Returns no arguments when no bundled library directory is known.
            val dir = LibVlcLoader.libDir ?: return emptyArray()
            return arrayOf("--plugin-path=${File(dir, "plugins").absolutePath}")
        }

        /**
         * The environment options come after the defaults; a known library directory adds the
         * plugin path and the output module.
         */
        private fun buildArgs(): Array<String> {
            val args = withDefaults(readEnvOptions())
            val dir = LibVlcLoader.libDir ?: return args
            return args + "--plugin-path=${File(dir, "plugins").absolutePath}" + "--aout=directsound"
        }

        /**
         * Prepends `--no-video` and, unless a verbose flag is among the
         * arguments, `--quiet`.
         */
        fun withDefaults(args: Array<String>): Array<String> {
            // A flag made only of v's after one dash, such as "-vv", or one starting with
            // "--verbose" counts as verbose: ["-vv"] becomes ["--no-video", "-vv"].
            val verbose = args.any { it.matches(Regex("-v+")) || it.startsWith("--verbose") }
            val head = if (verbose) arrayOf("--no-video") else arrayOf("--no-video", "--quiet")
            return head + args
        }

        /** `RENLEVO_VLC_ARGS`: whitespace-separated extra arguments for the libVLC core. */
        private fun readEnvOptions(): Array<String> {
            // An unset or blank variable yields no arguments; otherwise it is split on runs of
            // whitespace, and the result is logged once per call.
            val raw = System.getenv("RENLEVO_VLC_ARGS")?.trim().orEmpty()
            if (raw.isEmpty()) return emptyArray()
            val options = raw.split(Regex("\\s+")).filter(String::isNotEmpty)
            System.err.println("[RenleVo] libVLC extra options: ${options.joinToString(" ")}")
            return options.toTypedArray()
        }
    }
}
