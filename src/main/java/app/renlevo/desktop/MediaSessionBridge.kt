package app.renlevo.desktop

import app.renlevo.android.api.CompilationSongCovers
import app.renlevo.android.model.Analytics
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.system.HeadsetPresses
import app.renlevo.desktop.system.Mpris
import app.renlevo.desktop.system.MprisPlayerState
import app.renlevo.desktop.system.MprisSeekAnchor
import app.renlevo.desktop.system.MprisService
import app.renlevo.desktop.system.SmtcArtworkCache
import app.renlevo.desktop.system.WindowsMediaControls

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Keeps the OS media controls (MPRIS and the Windows media controls) in sync
 * with the desktop player and routes their commands back to it.
 *
 * Cover art is cached to local files and published as file URIs.
 */
class MediaSessionBridge(
    private val scope: CoroutineScope,
    private val player: PlayerController,
    /** Builds a cover-art URL from a cover-art id. */
    private val coverArtUrlResolver: (String?) -> String,
    /** Loads raw cover-art bytes for a cover-art id. */
    private val artBytesLoader: ((String) -> ByteArray?)? = null,
    private val onRaise: () -> Unit,
    private val stateProvider: () -> Unit,
    /** Current desktop settings. */
    private val settingsProvider: () -> DesktopSettings = { DesktopSettings() },
    /** Source of the compilation song cover URL; null disables it. */
    private val trackApi: CompilationSongCovers? = null,
    /** Quit hook for the headset gesture handling. */
    private val onQuit: (() -> Unit)? = null,
) {
    // The mapping is read through [settingsProvider] on every press, so a changed headset mapping
    // applies without rebuilding this object.
    private val headsetPresses = HeadsetPresses(
        mapping = { settingsProvider().headsetMapping },
        onNext = { player.next() },
        onPrevious = { player.previous() },
        onFavorite = { onQuit?.invoke() },
    )
    // Assigned on [ioDispatcher] in [startMpris]; until then every `mpris?.update` is a no-op.
    private var mpris: MprisService? = null
    // Stays null where the Windows media controls are unavailable.
    private var windowsControls: WindowsMediaControls? = null

    /** Cover-art file cache shared by MPRIS and the Windows media controls; built on first use, off the caller's thread (its HTTP client loads the trust store). */
    private val artworkCache by lazy { SmtcArtworkCache() }
    /** Cover key → file URI of artwork fetched from its cover URL. */
    private val primaryUrls = ConcurrentHashMap<String, String>()
    /** Cover key → file URI of artwork loaded through [artBytesLoader]. */
    private val fallbackUrls = ConcurrentHashMap<String, String>()

    /** Single-threaded dispatcher that serializes OS media-control updates. */
    private val ioDispatcher = Dispatchers.IO.limitedParallelism(1)

    /** Resolve a cover key to its published file URI, fetched artwork first. */
    private fun localArtUrlFor(id: String?): String? =
        id?.let { primaryUrls[it] ?: fallbackUrls[it] }

    /**
     * Loads [id] through [artBytesLoader] into a cached stand-in file, or null
     * without a loader or when loading fails.
     */
    private fun loadArtFile(id: String, artworkFitEnabled: Boolean): File? {
        // A throwing loader counts as a miss, so one bad cover id yields null instead of ending
        // the calling collector.
        artBytesLoader?.let { loader ->
            runCatching { loader(id) }.getOrNull()
                ?.let { return artworkCache.standInFor(id, it, artworkFitEnabled) }
        }
        return null
    }

    private fun isOffline(): Boolean = settingsProvider().artworkFit

    /** Start the MPRIS service and keep it synced to player state. */
    fun start() {
        // Started on the serialized dispatcher so the [mpris] assignment is ordered before the
        // state pushes that use it.
        scope.launch(ioDispatcher) { startMpris() }

        // Windows media controls; does nothing where they are unavailable.
        attachWindowsControls()
    }

    /**
     * Attaches the Windows media controls, routes their commands to the player
     * and mirrors the player state to them.
     */
    private fun attachWindowsControls() {
        // Without Windows media controls, no commands are routed and no state collector is
        // launched.
        val controls = WindowsMediaControls.createOrNull() ?: return
        windowsControls = controls
        controls.attach(object : WindowsMediaControls.Commands {
            // Play and pause go through [headsetPresses] so the headset mapping applies to them;
            // the other commands reach the player directly.
            override fun play() = headsetPresses.press {
                Analytics.markPlayOrigin("windowsMediaControls:play")
                setPlaying(true)
            }
            override fun pause() = headsetPresses.press { setPlaying(false) }
            override fun next() = player.next()
            override fun previous() = player.previous()
            override fun stop() = player.stopPlayback()
            // Remote seeks do not notify Discord.
            override fun seekTo(positionMs: Long) {
                System.err.println("RenleVo: [seek.remote] windows media controls target=${positionMs}ms")
                player.seekTo(positionMs, notifyDiscord = false)
            }
        })

        // Runs on [ioDispatcher] so Windows publishes are serialized with the MPRIS pushes.
        scope.launch(ioDispatcher) {
            // Metadata is republished only when the track/cover key changes;
            // progress is pushed on every state.
            var lastKey: String? = null
            // `combine` emits nothing until every source has emitted. `flowOf(emptyMap())` emits
            // once, so player states still flow without [trackApi]. Lyrics updates only re-run the
            // block, because a newly known cover changes the cache key.
            val lyricsFlow = trackApi?.coverUrls ?: flowOf(emptyMap())
            combine(player.state, lyricsFlow) { playerState, _ -> playerState }
                .collect { state ->
                    val track = state.currentTrack
                    // Buffering is reported as not playing.
                    controls.setPlaying(state.isPlaying && !state.isPlayingAndBuffering)
                    // Clearing [lastKey] forces a republish when the same track starts again.
                    if (track == null && state.radio == null) {
                        controls.setStopped()
                        lastKey = null
                        return@collect
                    }
                    val radio = state.radio
                    val coverUrl = artUrlFor(state)
                    // Track id "42" with cover "c.jpg" gives "42|c.jpg", or "42|" without a cover
                    // URL. For radio, a new song or artwork on the same station changes the key.
                    val cacheKey = track?.id?.let { "$it|${coverUrl.orEmpty()}" }
                        ?: radio?.let { "${it.stationName}|${it.nowPlayingTrack}|${it.trackArtworkUrl}" }
                    if (cacheKey != lastKey) {
                        lastKey = cacheKey
                        val title = track?.title ?: radio?.nowPlayingTrack ?: radio?.stationName ?: ""
                        val artist = track?.artist ?: radio?.nowPlayingArtist ?: radio?.stationName
                        val canCompil = track != null && isOffline()
                        // Art is taken in this order: the compilation cover URL, the track's
                        // resolved cover URL, then radio song artwork, then station artwork. Bytes
                        // are loaded by cover id only for a track without a compilation cover URL.
                        val artFile = artworkCache.fileFor(
                            coverUrl
                                ?: track?.let { coverArtUrlResolver(it.coverArtId) }
                                ?: radio?.trackArtworkUrl
                                ?: radio?.artworkUrl,
                            squareCrop = canCompil,
                        )
                            ?: if (coverUrl == null) {
                                track?.coverArtId?.let { loadArtFile(it, isOffline()) }
                            } else null
                        controls.publish(
                            title = title,
                            artist = artist,
                            album = track?.album,
                            albumArtist = track?.artist,
                            trackNumber = track?.trackNumber ?: 0,
                            artwork = artFile,
                        )
                    }
                    // Progress is pushed on every state, even when the metadata is unchanged.
                    controls.setProgress(state.guardedPositionMs, state.durationMs)
                }
        }
    }

    private fun startMpris() {
        mpris = Mpris.start(
            MprisCommandHandler(player, quitAction = stateProvider, raiseAction = onRaise, headsetPresses),
            initialState = MprisPlayerState(),
        )
        observeRadioTitles()
        observeTrackCovers()

        // Push every player state to MPRIS and signal seeks when detected.
        scope.launch(ioDispatcher) {
            // This is the previous pushed state and its wall-clock time, which [MprisSeekAnchor]
            // compares to detect position jumps.
            var lastPushed: MprisPlayerState? = null
            var lastPushMs = 0L
            // The volume is pushed with each player state, and on its own when it changes.
            combine(player.state, player.volume) { state, _ -> state }.collect { state ->
                val playerState = toPlayerState(state)
                val nowMs = System.currentTimeMillis()
                val anchorSeek = MprisSeekAnchor.shouldNotify(
                    previous = lastPushed,
                    previousAtMs = lastPushMs,
                    next = playerState,
                    nowMs = nowMs,
                )
                mpris?.update(playerState)
                // Sent after the update so the Seeked position matches the published state.
                if (anchorSeek) mpris?.notifySeeked(playerState.positionMs)
                lastPushed = playerState
                lastPushMs = nowMs
            }
        }
        // Fetches and retries run on plain IO so they don't block the serialized dispatcher; only
        // the push hops to [ioDispatcher].
        scope.launch(Dispatchers.IO) {
            // `collectLatest` cancels an in-flight fetch when the track moves to a different key.
            // Radio keys are station cover ids without a prefix.
            val artworkKey = player.state.map { state ->
                state.currentTrack?.coverArtId?.let { coverArtCacheKey(it, isOffline()) }
                    ?: state.radio?.stationCoverArtId
            }.distinctUntilChanged()
            artworkKey.collectLatest { artworkKey ->
                if (artworkKey == null || primaryUrls.containsKey(artworkKey)) return@collectLatest
                // "square:abc" gives fitSquare true and id "abc", while "abc" gives false and
                // "abc".
                val fitSquare = artworkKey.startsWith("square:")
                val coverArtId = artworkKey.removePrefix("square:")
                val file =
                    firstNonNullAsync(retryDelaysMs) {
                        artworkCache.fileFor(coverArtUrlResolver(coverArtId), squareCrop = fitSquare)
                    }
                if (file != null) {
                    // Fetched artwork replaces any fallback entry for the same key.
                    fallbackUrls.remove(artworkKey)
                    primaryUrls[artworkKey] = file.toFileUri()
                    // Re-pushes the current state, which may already belong to a later track, so
                    // MPRIS picks up the new URI.
                    withContext(ioDispatcher) { mpris?.update(toPlayerState(player.state.value)) }
                    return@collectLatest
                }
                // The loader is tried only after every retry has yielded no file.
                val fallback = loadArtFile(coverArtId, fitSquare) ?: return@collectLatest
                fallbackUrls[artworkKey] = fallback.toFileUri()
                withContext(ioDispatcher) { mpris?.update(toPlayerState(player.state.value)) }
            }
        }
    }

    /** Snapshot → wire model. Reads only the in-memory cover maps. */
    private fun toPlayerState(state: DesktopPlaybackState) =
        state.buildPlayerState(
            ::localArtUrlFor,
            settingsProvider().library.showTrackPosition,
            artUrlFor(state),
            isOffline(),
            player.volume.value,
        )

    /**
     * Compilation song cover URL for [state]'s current track, or null without
     * [trackApi] or when none is known.
     */
    private fun artUrlFor(state: DesktopPlaybackState): String? =
        trackApi?.coverUrl(state.currentTrack, settingsProvider().compilationSongCover)

    // Toggles playback only when the player isn't already in the requested state.
    private fun setPlaying(playing: Boolean) {
        // A "play" while already playing leaves the player as it is instead of pausing it.
        if (player.state.value.isPlaying != playing) {
            player.togglePlayback()
        }
    }

    /**
     * Caches the current radio song's artwork and re-pushes the MPRIS state
     * when it arrives.
     */
    private fun observeRadioTitles() {
        scope.launch(Dispatchers.IO) {
            // Keys are "radio-song:<url>", so they stay apart from cover-art-id keys in
            // [primaryUrls].
            player.state.map { it.radio?.trackArtworkUrl }
                .distinctUntilChanged()
                .collectLatest { art ->
                    if (art == null || primaryUrls.containsKey("radio-song:$art")) return@collectLatest
                    val file = firstNonNullAsync(retryDelaysMs) { artworkCache.fileFor(art) }
                        ?: return@collectLatest
                    primaryUrls["radio-song:$art"] = file.toFileUri()
                    withContext(ioDispatcher) { mpris?.update(toPlayerState(player.state.value)) }
                }
        }
    }

    /**
     * On every track change, refreshes the track through [trackApi], caches the
     * compilation song cover it yields and re-pushes the MPRIS state.
     */
    private fun observeTrackCovers() {
        val api = trackApi ?: return
        scope.launch(Dispatchers.IO) {
            // Tracks are compared by id only, so metadata changes on the same track don't trigger
            // a refetch. [api].coverUrls re-runs the lookup when the repository changes.
            combine(
                player.state.map { it.currentTrack }
                    .distinctUntilChanged { old, new -> old?.id == new?.id },
                api.coverUrls,
            ) { browseState, _ -> browseState }
                .collectLatest { browseState ->
                    if (browseState == null || !settingsProvider().compilationSongCover) return@collectLatest
                    // Fetched before the cover URL is read below, which comes from the same
                    // [trackApi].
                    api.fetchCover(browseState)

                    val squareUrl = artUrlFor(player.state.value) ?: return@collectLatest
                    val fitSquare = isOffline()
                    val trackKey = coverArtCacheKey("compilation-song:$squareUrl", fitSquare)
                    if (primaryUrls.containsKey(trackKey)) return@collectLatest

                    val photo =
                        firstNonNullAsync(retryDelaysMs) {
                            artworkCache.fileFor(squareUrl, squareCrop = fitSquare)
                        }
                    if (photo == null) return@collectLatest

                    primaryUrls[trackKey] = photo.toFileUri()
                    withContext(ioDispatcher) { mpris?.update(toPlayerState(player.state.value)) }
                }
        }
    }

}
