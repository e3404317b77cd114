package app.renlevo.desktop.tui

import app.renlevo.android.model.DirectionResolver
import app.renlevo.android.model.DirectionResolver.SwipeDirection
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.SetupWizardActions
import app.renlevo.android.model.InstallationIdHolder
import app.renlevo.android.model.ProgressTracker2
import app.renlevo.desktop.DesktopMotion
import app.renlevo.desktop.AppController
import app.renlevo.desktop.MediaControls
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.scenes.StatsFilter
import app.renlevo.desktop.tui.ArtworkCache.ArtGrid
import app.renlevo.desktop.tui.ConnectScreen.ConnectForm
import app.renlevo.desktop.tui.ConnectScreen.ConnectState
import app.renlevo.desktop.tui.CoverFade.FadeCurve
import com.googlecode.lanterna.graphics.TextGraphics
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.screen.Screen
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TuiController(
    private val app: AppController,
    private val screen: Screen,
    theme: Theme,
    private val scope: CoroutineScope,
    private val resumeLastSession: Boolean,
    private val pendingLink: DeepLinkAction?,
) {
    /** Swap the live palette and pass it on to the library view. */
    private fun setTheme(theme: Theme) {
        palette = theme
        libraryView.setSettings(theme)
    }
    private var palette = theme.build(TuiPalette.fromSettings(app.settingsStore.state.value.tuiTheme))
    private val loadStates = LoadStateCache(scope)
    private val libraryView = LibraryBrowser(app, loadStates).apply { setSettings(palette) }
    private val keyBindings = LyricsCache(app, scope)
    private val animator = ConnectForm(palette, resumeLastSession)
    private val setupKeys = SetupController(
        app,
        { theme },
        scope,
        { text, isError -> showStatus(text, isError) },
        { applyTheme(it) },
    )
    private val artRenderer = ArtworkCache(app.artworkRepo, ::renderGrid, scope)

    private var viewMode: Tab2 = Tab2.BROWSER
    private val flags = HashMap<String, Boolean>()

    private var queueCursor = 0

    private var lyricIndex = 0

    private val appState = GuessYearGame()
    private val history2 = MessageLog()
    private var awaitingTrackList = false

    private var sessionStore = StatsFilter.MONTH
    private lateinit var graphics: TextGraphics
    /**
     * Starts with the home screen, so the stack is not empty at launch.
     */
    private val screenStack = ArrayDeque<Destination>().apply { addLast(Destination.Screen2(Tab.HOME)) }
    private val cursors = HashMap<String, ScrollModel>()
    private val filterText = HashMap<String, String>()
    private var overlay: Overlay = Overlay.Browse
    private var albumCursor = AlbumSort.ALPHABETICAL
    private var running = true

    /** One-line transient message. */
    private var statusText: String? = null
    private var statusUntil = 0L

    /** Whether a server configuration was present on the last check. */
    private var serverConnected = false
    private val keyQueue = LinkedBlockingQueue<KeyStroke>()

    private val pageSize = 22

    private val coverRows = 11

    private val messageLimit = 2

    /** Blurred-background crossfade: start time and the arrow direction it travels. */
    private var fadeStartMillis: Long? = null
    private var fadeCurve = FadeCurve.NEXT
    private var previousCover: ArtGrid? = null
    private var lastSelectionKey: String? = null
    private var lastSelectionIndex = -1
    private var lastCover: ArtGrid? = null
    private var pendingSince: Long? = null
    /**
     * Seeded with the current count so the first loop pass does not treat startup as a change.
     */
    private var queueVersion = ProgressTracker2.instance().activeCount.value

    /** Sleep-timer presets in minutes, `null` first for "off". */
    private val sleepTimerOptions: List<Int?> = listOf(null, 15, 30, 45, 60)

    /** Current position in [sleepTimerOptions]. */
    private var sleepTimerIndex = -1

    /** Start the background services and input thread, then run the update/render/input loop. */
    fun run() {
        MediaControls(
            scope,
            app.player,
            { mediaTitle(it) },
            onRaise = { requestRedraw() },
            onStop = {},
            onQuit = { running = false },
        ).start()
        app.start()
        scope.launch { app.events.collect { onAppEvent(it) } }
        app.resume()
        pendingLink?.let { link -> app.openDeepLink(link) { onDeepLinkResult(it) } }
        // Daemon, so a thread blocked on terminal input does not keep the process alive; keys
        // reach the loop through keyQueue.
        thread(isDaemon = true, name = "renlevo-tui-input") { readInputLoop() }
        while (running) {
            syncServerState()
            autoplayRecent()
            checkPairingTimeout()
            submitSearch()
            refreshProgressCount()
            // A failure while drawing skips that frame but keeps the loop running; the same
            // applies to key handling below.
            runCatching { renderFrame() }
            // Redraw faster while an animation runs; otherwise the playback cadence decides.
            val waitMillis = when {
                // About 12 redraws a second for the pairing animation and 25 for a cover fade.
                overlay is Overlay.Pairing && animator.isAnimating() -> 80L
                CoverFade.isRunning(fadeStartMillis, System.currentTimeMillis()) -> 40L
                else -> PageFetcher.frameDelayMillis(lyricsVisible(), app.player.state.value.isPlaying)
            }
            // A timeout yields null, and continue skips key handling, so the update steps and a
            // redraw still run at least once per waitMillis even without input.
            val stroke = keyQueue.poll(waitMillis, TimeUnit.MILLISECONDS) ?: continue
            runCatching { handleKey(stroke) }
        }
    }

    /** A cover changed: swipe-style crossfade in for its direction, long selection jumps cut. */
    private fun onSelectionChanged(index: Int, key: String, before: ArtGrid?, after: ArtGrid?) {
        // The previous key and index are read before being overwritten below, because the
        // direction is resolved from old versus new.
        val last = lastSelectionKey
        val lastIndex = lastSelectionIndex
        // The same track at the same position is not a change, so no fade restarts and the pending
        // wait is kept.
        if (key == last && index == lastIndex) return
        if (after == null) {
            // No cover yet: remember when the wait began.
            if (pendingSince == null) pendingSince = System.currentTimeMillis()
            return
        }
        val waiting = pendingSince
        // The wait is measured only when a cover finally arrives; with no pending start it counts
        // as zero.
        val waited = if (waiting != null) System.currentTimeMillis() - waiting else 0L
        pendingSince = null
        lastSelectionKey = key
        lastSelectionIndex = index
        // A cover that took long to arrive cuts in instead of fading.
        if (waited > 500L) return
        if (!app.settingsStore.state.value.playback.showsSidebarFilterButton) return
        if (DesktopMotion.areAnimationsDisabled()) return
        // NONE returns before previousCover and fadeStartMillis are touched, so no fade starts.
        fadeCurve = when (DirectionResolver.resolveDirection(lastIndex, last, index, key)) {
            SwipeDirection.NEXT -> FadeCurve.NEXT
            SwipeDirection.PREVIOUS -> FadeCurve.PREVIOUS
            SwipeDirection.NONE -> return
        }
        previousCover = before
        fadeStartMillis = System.currentTimeMillis()
    }

    /** Mirror the renderer's is-lyrics-showing rule for the redraw cadence. */
    private fun lyricsVisible(): Boolean {
        val npState: DesktopPlaybackState = app.player.state.value
        val track = npState.queue.getOrNull(npState.index) ?: return false
        val lyrics = keyBindings.getLyrics(track.id) ?: return false
        return PageFetcher.showsLyrics(
            app.settingsStore.state.value.karaoke.appliesTo(lyrics.hasWordTiming),
            lyrics.lines.isNotEmpty(), lyrics.synced, npState.isPlaying, keyBindings.lineIndexAt(lyrics, app.player.progress))
    }

    /** Advance the pairing overlay; when it finishes, return to browsing and check the setup wizard. */
    private fun checkPairingTimeout() {
        if (overlay !is Overlay.Pairing) return
        val now = System.currentTimeMillis()
        // While connecting and not dismissed, hand a pending hint to the form if no server is set yet.
        if (animator.status() is ConnectState.ConnectingState &&
            !app.dismissedFlag.value) {
            // A pairing hint is passed on only while no server is configured.
            app.pairingHint.value?.takeIf { app.serverConfig.value == null }
                ?.let(animator::setDisclosure)
        }
        if (animator.finished(now)) { overlay = Overlay.Browse; checkSetupWizard() }
    }

    /** Open the wizard if it is due, storing its target in the settings first. */
    private fun checkSetupWizard() {
        val gate = OnboardingFlow.fromSettings(app.settingsStore.state.value)
        val (complete, target) = SetupWizardActions.resolveSkip(gate, InstallationIdHolder.instanceId)
        if (complete) {
            // The settings write runs in the background; the wizard opens at once without waiting
            // for it.
            scope.launch { app.settingsStore.update { OnboardingFlow.applySetup(it, target) } }
            setupKeys.reset(); overlay = Overlay.Wizard
        }
    }

    /** Re-open the wizard whenever the number of active jobs changes. */
    private fun refreshProgressCount() {
        val count = ProgressTracker2.instance().activeCount.value
        if (count == queueVersion) return
        // The new count is stored even while pairing or the wizard is open, so that change is
        // consumed and does not reopen the wizard later.
        queueVersion = count
        if (overlay is Overlay.Pairing || overlay is Overlay.Wizard) return
        scope.launch { app.settingsStore.update { it.copy(setupComplete = false) } }
        setupKeys.reset(); overlay = Overlay.Wizard
    }

    /** React to a server being configured or removed. */
    private fun syncServerState() {
        val connected = app.serverConfig.value != null
        // Acts only on a transition. Since serverConnected starts false, a server already
        // configured at startup takes the connected branch on the first pass.
        if (connected != serverConnected) {
            serverConnected = connected
            if (connected) {
                loadStates.clear()                 // refetch against the new server
                switchSection(currentTabKind())
                // If pairing is still open, let it finish through its own success path.
                val config = app.serverConfig.value
                // The config is read again here; if it is null by now, pairing is closed directly
                // instead.
                if (overlay is Overlay.Pairing && config != null) animator.finishConnect(System.currentTimeMillis(), config.baseUrl, config.username)
                else if (overlay is Overlay.Pairing) overlay = Overlay.Browse
            } else {
                animator.reset(); overlay = Overlay.Pairing
            }
        } else if (!connected && !app.setupDone.value && overlay !is Overlay.Pairing && overlay !is Overlay.Help) {
            // Not set up and neither pairing nor help open: show pairing.
            overlay = Overlay.Pairing
        }
    }

    /* --------------------------------------------------------------- */
    /*  Render                                                          */
    /* --------------------------------------------------------------- */

    private fun renderFrame() {
        val resized = screen.doResizeIfNecessary()
        val size = screen.terminalSize
        graphics = screen.newTextGraphics()
        val canvas = Canvas2(graphics, size.columns, size.rows, palette)
        // A resize invalidates the screen's cached cells; force a full clear + repaint.
        if (resized != null) screen.clear()
        canvas.fillBackground()
        // The cursor is hidden each frame unless the wizard places it.
        screen.setCursorPosition(null)

        // Below 40 columns or 10 rows only the size message is drawn.
        if (canvas.width < 40 || canvas.height < 10) {
            canvas.putText(0, 0, "Terminal too small")
            // Keeps the second line on screen when the terminal is a single row tall.
            canvas.putText(0, 1.coerceAtMost(canvas.height - 1), "40x10 minimum")
            // Refreshes here because the early return skips the refresh at the end.
            screen.refresh(if (resized != null) Screen.RefreshType.COMPLETE else Screen.RefreshType.DELTA)
            return
        }
        when (val current = overlay) {
            is Overlay.Help -> {
                if (PanelLayout.fitsPanel(canvas.width, canvas.height)) {
                    drawScreen(canvas)
                    val box = PanelLayout.drawBox(canvas, "RenleVo keys", "any key closes")
                    HelpPage.drawHelp(canvas, box[0], box[1], box[2], box[3])
                } else { canvas.fillBackground(); HelpPage.drawHelp(canvas) }
            }
            is Overlay.SearchPanel -> {
                if (PanelLayout.fitsPanel(canvas.width, canvas.height)) {
                    drawScreen(canvas)
                    drawSearch(canvas, current)
                } else drawScreen(canvas)
            }
            is Overlay.Pairing -> animate(canvas)
            is Overlay.Wizard -> {
                drawScreen(canvas)
                screen.setCursorPosition(setupKeys.draw(canvas))
            }
            else -> drawScreen(canvas)
        }
        // COMPLETE after a resize so every cell is rewritten; otherwise only changed cells are
        // sent.
        screen.refresh(if (resized != null) Screen.RefreshType.COMPLETE else Screen.RefreshType.DELTA)
    }
}
