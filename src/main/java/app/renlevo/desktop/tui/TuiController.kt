/*
 * Runs the desktop player's terminal interface. A single loop in run() checks app state, redraws
 * the whole screen through Lanterna and handles at most one keystroke per pass; a daemon thread
 * feeds those keystrokes into a blocking queue. The active Overlay decides which painter draws a
 * frame and which handler gets each key. Under Browse, the last Destination on screenStack picks
 * what the list pane shows, and cursors, filters and side-pane flags are kept in maps keyed by
 * destination or tab, so they survive going back. Rendering and key handling run on the loop
 * thread, while coroutines launched on scope write settings, load tracks and run downloads,
 * reporting back through showStatus.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.ContentRating
import app.renlevo.android.model.CountFormatter
import app.renlevo.android.model.DirectionResolver
import app.renlevo.android.model.DirectionResolver.SwipeDirection
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.InstallationIdHolder
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.LyricsTitleFormatter
import app.renlevo.android.model.PlaylistMix
import app.renlevo.android.model.SetupWizardTracker
import app.renlevo.android.model.RecommendationMode
import app.renlevo.android.model.RemoteReply
import app.renlevo.android.model.SetupWizardActions
import app.renlevo.android.model.SetupWizardKeys
import app.renlevo.android.model.ShuffleMode
import app.renlevo.android.model.SourcePreference
import app.renlevo.android.model.SourceSelector
import app.renlevo.android.model.StatsSourcePicker
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackPosition
import app.renlevo.desktop.AppController
import app.renlevo.desktop.DesktopMotion
import app.renlevo.desktop.MediaSessionBridge
import app.renlevo.desktop.NavDestination
import app.renlevo.desktop.SortMappings
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.player.RadioPlayback
import app.renlevo.desktop.scenes.QualityBadgeInfo
import app.renlevo.desktop.scenes.TimeRange
import app.renlevo.desktop.scenes.seedSourceLabel
import app.renlevo.desktop.tui.ArtworkCache.ArtGrid
import app.renlevo.desktop.tui.CoverFade.FadeCurve
import app.renlevo.desktop.tui.OnboardingFlow.Companion.applySetupWizardKeys
import app.renlevo.desktop.tui.OnboardingFlow.Companion.toSetupWizardKeys
import app.renlevo.desktop.tui.WelcomeScreen.ConnectForm
import app.renlevo.desktop.tui.WelcomeScreen.ConnectState
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.TextColor
import com.googlecode.lanterna.graphics.TextGraphics
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.Screen
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Terminal UI: layout, view modes, settings toggles and the input reader. */
class TuiController(
    private val app: AppController,
    private val screen: Screen,
    theme: Theme,
    private val scope: CoroutineScope,
    private val resumeLastSession: Boolean,
    private val pendingLink: DeepLinkAction?,
) {

    // ---- Overlays ----------------------------------------------------------

    /** A modal/transient view painted over (or instead of) the main layout. */
    private sealed interface Overlay {
        /** The main browsing view. */
        data object Browse : Overlay
        /** The setup wizard. */
        data object Wizard : Overlay
        /** A rating prompt. */
        data object RatePrompt : Overlay
        /** A search input with its typed [value] and [cursor] position. */
        data class SearchPanel(val value: String, val cursor: Int = 0) : Overlay
        /** A text-input prompt; [kind] decides how the result is used. */
        data class Prompt(
            val kind: PromptKind,
            val label: String,
            val value: String,
            val masked: Boolean = false,
        ) : Overlay {
            /**
             * SEARCH passes the typed text to runSearch when Enter is pressed. FILTER applies the
             * text as the screen filter on every typed character, and Escape removes that filter
             * again.
             */
            enum class PromptKind { SEARCH, FILTER }
        }
        /** The pairing screen. */
        data object Pairing : Overlay
        /** Key help overlay. */
        data object Help : Overlay
    }

    /** Four lines of text describing one entry; [cover] and [subtitle] are optional. */
    private data class Quad(
        val cover: String?,
        val title: String,
        val subtitle: String?,
        val detail: String,
    )

    /** Swap the live palette and pass it on to the library view. */
    private fun setTheme(theme: Theme) {
        /**
         * The next renderFrame reads palette, so the new scheme appears on the following frame;
         * the library browser receives the same theme object through setSettings.
         */
        palette = theme
        libraryView.setSettings(theme)
    }
    /**
     * The starting palette is the constructor theme combined with the scheme whose id is stored in
     * settings.tuiTheme. applyTheme writes the chosen id back to that same setting.
     */
    private var palette = theme.withScheme(TuiPalette.findById(app.settingsStore.state.value.tuiTheme))
    /**
     * This cache is shared with libraryView. syncServerState clears it when a server becomes
     * configured, and reload evicts only the entry for one destination key.
     */
    private val loadStates = LoadStateCache(scope)
    private val libraryView = LibraryBrowser(app, loadStates).apply { setSettings(palette) }
    /**
     * Every lyrics lookup in this class goes through keyBindings: getLyrics, lineIndexAt,
     * hasLyrics and isSettled for the current track id.
     */
    private val keyBindings = LyricsCache(app, scope)
    /**
     * animator drives the pairing form. Its state sets the redraw rate in run, and decides whether
     * animate paints the main screen underneath the form.
     */
    private val animator = ConnectForm(palette, resumeLastSession)
    /**
     * The wizard receives the palette through a lambda, so it sees themes applied after
     * construction. Its status and theme callbacks route back into showStatus and applyTheme here.
     */
    private val setupKeys = SetupController(
        app,
        { palette },
        scope,
        { text, kind -> showStatus(text, kind) },
        { applyTheme(it) },
    )
    /**
     * requestArt returns a cell grid for a cover id at a given size, or null while that art is not
     * yet available. Every caller skips drawing when it gets null.
     */
    private val artRenderer = ArtworkCache(app.artworkRepo, app::coverUrlFor, scope)

    /**
     * Which pane has key focus. drawScreen resets it to BROWSER whenever the current layout no
     * longer offers that tab.
     */
    private var viewMode: PaneTab = PaneTab.BROWSER
    /**
     * Side-pane visibility per tab kind, keyed "screen:" plus the tab name. A missing key falls
     * back to the tab's pinned default, both in shouldShowScreen and in toggleSidePanes.
     */
    private val flags = HashMap<String, Boolean>()

    /**
     * An offset into the tracks after the current queue index, not an absolute queue index.
     * Callers add index + 1 to it, and each draw clamps it to the upcoming list.
     */
    private var queueCursor = 0

    /**
     * The highlighted line in the focused lyrics pane. switchTab sets it to the line being sung
     * when tab lands on lyrics; scrollView clamps it to the line count.
     */
    private var lyricIndex = 0

    private val appState = GuessYearGame()
    private val messageLog = MessageLog()
    /**
     * True while the quiz waits for tracks to load. autoRetry checks it on every loop pass, and
     * renderQuiz uses it to choose its waiting message.
     */
    private var awaitingTrackList = false

    /**
     * The period shown by the listening stats view. The [ and ] keys cycle it, and timeRangeLabel
     * capitalises the selected entry.
     */
    private var sessionStore = TimeRange.MONTH
    /**
     * Assigned at the start of every renderFrame. The createSubGraphics calls in the list, up-next
     * and lyrics painters read it, so nothing may draw before the first frame.
     */
    private lateinit var graphics: TextGraphics
    /**
     * The first entry is always a Screen for a tab: openScreen and switchAlbum clear the stack and
     * add one, and popScreen never removes the last entry. currentTabKind reads the first entry,
     * while drawing and key handling use the last.
     */
    private val screenStack = ArrayDeque<Destination>().apply { addLast(Destination.Screen(Tab.HOME)) }
    /**
     * Cursor index and scroll offset per Destination.key. A missing entry means index 0 and offset
     * 0.
     */
    private val cursors = HashMap<String, Cursor>()
    /**
     * The per-screen filter text, keyed like cursors; it is absent when no filter is set.
     */
    private val filterText = HashMap<String, String>()
    private var overlay: Overlay = Overlay.Browse
    /**
     * The album sort in use. ] and [ step through it on the Albums tab, and every Albums Screen
     * destination is created with it.
     */
    private var albumCursor = AlbumSort.ALPHABETICAL
    /**
     * Volatile because the input thread and the media session callback also clear it, while the
     * loop thread reads it.
     */
    @Volatile private var running = true

    /** One-line transient message. */
    private var statusText: String? = null
    private var statusUntil = 0L

    /** Whether a server configuration was present on the last check. */
    private var serverConnected = false
    /** Set by a sign-in through the pairing form: the setup wizard follows it, as in the window. */
    private var signedInThroughForm = false
    /**
     * Filled by readInputLoop and requestRedraw. run polls it with a timeout, so an incoming
     * stroke ends the wait early.
     */
    private val keyQueue = LinkedBlockingQueue<KeyStroke>()

    private val pageSize = 22

    /**
     * coverWidth is twice coverRows, so the album or artist card is 11 rows by 22 columns.
     */
    private val coverRows = 11
    private val coverWidth = coverRows * 2

    /**
     * At most two recent log lines are shown above the footer.
     */
    private val messageLimit = 2

    /** Blurred-background crossfade: start time and the arrow direction it travels. */
    private var fadeStartMillis: Long? = null
    private var fadeCurve = FadeCurve.NEXT
    /** The cover being faded out, and the last cover that was shown. */
    private var previousCover: ArtGrid? = null
    /**
     * The track id and queue index of the last selection whose cover arrived. onSelectionChanged
     * compares new selections against these values.
     */
    private var lastSelectionKey: String? = null
    private var lastSelectionIndex = -1
    /**
     * The most recent non-null cover grid. drawTrackPanel keeps the old one when the new art is
     * still missing, so a later fade has an outgoing cover.
     */
    private var lastCover: ArtGrid? = null
    /**
     * When the current selection began waiting for its cover, or null when nothing is waiting.
     */
    private var pendingSince: Long? = null
    /**
     * The last count read from SetupWizardTracker; refreshProgressCount reopens the wizard when
     * the count moves away from it.
     */
    private var queueVersion = SetupWizardTracker.getInstance().countFlow.value

    /** Sleep-timer presets in minutes, `null` first for "off". */
    private val sleepTimerOptions: List<Int?> = listOf(null, 15, 30, 45, 60)

    /** Current position in [sleepTimerOptions]. */
    private var sleepTimerIndex = -1

    /** Start the background services and input thread, then run the update/render/input loop. */
    fun run() {
        // The bridge's stateProvider callback clears running, so the desktop media controls can
        // end the loop. onRaise pushes a dummy key that makes the loop draw at once.
        MediaSessionBridge(
            scope,
            app.player,
            coverArtUrlResolver = { id -> id?.let { app.coverArtUrl(it, 700) }.orEmpty() },
            onRaise = { requestRedraw() },
            stateProvider = { running = false },
        ).start()
        app.start()
        // Events are collected in a coroutine, and each one becomes a status message through
        // onAppEvent.
        scope.launch { app.events.collect { onAppEvent(it) } }
        app.resume()
        // A deep link given at launch is opened once, and its reply is shown as a playback or
        // trouble message.
        pendingLink?.let { link -> app.openDeepLink(link) { onDeepLinkResult(it) } }
        // readInput blocks on this daemon thread, so the render loop never waits on the terminal
        // itself, and the thread does not keep the JVM alive on exit.
        thread(isDaemon = true, name = "renlevo-tui-input") { readInputLoop(this) }
        // Each pass runs the state checks in a fixed order, draws one frame, then waits up to
        // waitMillis for a single key.
        while (running) {
            syncServerState()
            autoRetry()
            checkPairingTimeout()
            submitSearch()
            refreshProgressCount()
            // A frame that throws is dropped, and the loop carries on with the next pass.
            runCatching { renderFrame() }
            // Redraw faster while an animation runs; otherwise the playback cadence decides.
            val waitMillis = when {
                overlay is Overlay.Pairing && animator.state !is ConnectState.EditingState -> 80L
                CoverFade.isRunning(fadeStartMillis, System.currentTimeMillis()) -> 40L
                else -> RedrawTiming.frameDelayMillis(lyricsVisible(), app.player.state.value.isPlaying)
            }
            // poll returns null on timeout. continue then starts the next frame with no key
            // handled, which is what drives animation and progress updates.
            val stroke = keyQueue.poll(waitMillis, TimeUnit.MILLISECONDS) ?: continue
            // Failures in key handling are swallowed as well, so one bad key cannot end the loop.
            runCatching { handleKey(stroke) }
        }
    }

    /** A cover changed: swipe-style crossfade in for its direction, long selection jumps cut. */
    private fun onSelectionChanged(index: Int, key: String, before: ArtGrid?, after: ArtGrid?) {
        // key and index are recorded only once a cover arrives. A selection whose art is still
        // loading is therefore compared again on each draw until the art shows. For example,
        // moving from index 3 to 4 with the art ready 200 ms later fades in with the NEXT curve;
        // art that takes 800 ms cuts in with no fade.
        val last = lastSelectionKey
        val lastIndex = lastSelectionIndex
        if (key == last && index == lastIndex) return
        if (after == null) {
            // No cover yet: remember when the wait began.
            if (pendingSince == null) pendingSince = System.currentTimeMillis()
            return
        }
        val waiting = pendingSince
        val waited = if (waiting != null) System.currentTimeMillis() - waiting else 0L
        pendingSince = null
        lastSelectionKey = key
        lastSelectionIndex = index
        // A cover that took long to arrive cuts in instead of fading.
        if (waited > 500L) return
        // The last-selection fields were already updated above, so a later change is still
        // compared with this one even when fading is switched off.
        if (!app.settingsStore.state.value.library.animateArtworkOnChange) return
        if (DesktopMotion.areAnimationsDisabled()) return
        // The direction comes from the old and new index and key. NONE returns with
        // fadeStartMillis unchanged, so no fade starts.
        fadeCurve = when (DirectionResolver.resolveDirection(lastIndex, last, index, key)) {
            SwipeDirection.NEXT -> FadeCurve.NEXT
            SwipeDirection.PREVIOUS -> FadeCurve.PREVIOUS
            SwipeDirection.NONE -> return
        }
        // Setting the start time is what makes CoverFade.isRunning true. That speeds run up to a
        // 40 ms frame delay, and drawTrackPanel then slides both covers.
        previousCover = before
        fadeStartMillis = System.currentTimeMillis()
    }

    /** Mirror the renderer's is-lyrics-showing rule for the redraw cadence. */
    private fun lyricsVisible(): Boolean {
        // Returns false when nothing is playing or no lyrics are cached yet. Otherwise it passes
        // RedrawTiming the word-by-word flag, whether any lines exist, sync, play state and the
        // current line index.
        val npState: DesktopPlaybackState = app.player.state.value
        val track = npState.queue.getOrNull(npState.index) ?: return false
        val lyrics = keyBindings.getLyrics(track.id) ?: return false
        return RedrawTiming.showsLyrics(
            app.settingsStore.state.value.karaoke.resolve(lyrics.hasWordTiming) == HighlightMode.WORD_BY_WORD,
            lyrics.lines.isNotEmpty(), lyrics.synced, npState.isPlaying, keyBindings.lineIndexAt(lyrics, app.player.positionMs))
    }

    /** Advance the pairing overlay; when it finishes, return to browsing and check the setup wizard. */
    private fun checkPairingTimeout() {
        // Only acts while the pairing overlay is open.
        if (overlay !is Overlay.Pairing) return
        val now = System.currentTimeMillis()
        // While connecting and not dismissed, hand a pending hint to the form if no server is set yet.
        if (animator.state is ConnectState.ConnectingState &&
            !app.dismissedFlag.value) {
            // Once any server config exists, the pending hint is ignored rather than shown as a
            // failure.
            app.pairingHint.value?.takeIf { app.serverConfig.value == null }
                ?.let(animator::failConnect)
        }
        // When the form's animation reports it is done, browsing resumes, and the wizard may open
        // immediately in the same pass.
        if (animator.advanceAnimation(now)) { overlay = Overlay.Browse; checkSetupWizard() }
    }

    /** Open the wizard after a sign-in through the form, or if it is due, storing its target in the settings first. */
    private fun checkSetupWizard() {
        // Reads the wizard keys from the current settings. resolveSkip returns a flag and a target
        // key set, and the wizard opens when that flag is true or right after a sign-in through
        // the form.
        val gate = app.settingsStore.state.value.toSetupWizardKeys()
        val (complete, target) = SetupWizardActions.resolveSkip(gate, InstallationIdHolder.instanceId)
        if (complete || signedInThroughForm) {
            // The form flag is consumed here, so only the first check after such a sign-in forces
            // the wizard open.
            signedInThroughForm = false
            scope.launch { app.settingsStore.update { it.applySetupWizardKeys(target) } }
            setupKeys.reset(); overlay = Overlay.Wizard
        }
    }

    /** Re-open the wizard whenever the number of active jobs changes. */
    private fun refreshProgressCount() {
        // Any change in the count, up or down, triggers this, not only an increase.
        val count = SetupWizardTracker.getInstance().countFlow.value
        if (count == queueVersion) return
        // The stored count is updated even while pairing or the wizard is open, so changes that
        // happen then are dropped rather than replayed later.
        queueVersion = count
        if (overlay is Overlay.Pairing || overlay is Overlay.Wizard) return
        scope.launch { app.settingsStore.update { it.copy(setupWizardCompleted = false) } }
        setupKeys.reset(); overlay = Overlay.Wizard
    }

    /** React to a server being configured or removed. */
    private fun syncServerState() {
        // The first branch reacts only when configured-ness flips. The else branch re-checks on
        // every pass and forces pairing while no server exists and setup has not finished.
        val connected = app.serverConfig.value != null
        if (connected != serverConnected) {
            serverConnected = connected
            if (connected) {
                loadStates.clear()                 // refetch against the new server
                // Re-navigates the current tab, so its data is fetched from the new server.
                switchSection(currentTabKind())
                // If pairing is still open, let it finish through its own success path.
                val config = app.serverConfig.value
                // With pairing still open, finishConnect lets the form play its own closing
                // animation; checkPairingTimeout later returns to browsing.
                if (overlay is Overlay.Pairing && config != null) animator.finishConnect(System.currentTimeMillis(), config.baseUrl, config.username)
                else if (overlay is Overlay.Pairing) overlay = Overlay.Browse
            } else {
                // Losing the server resets the form and shows pairing again.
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
        // Returns the new size when the terminal was resized, or null when it was not; that result
        // picks the refresh type at the end.
        val resized = screen.doResizeIfNecessary()
        val size = screen.terminalSize
        // A fresh TextGraphics is taken each frame. The sub-surfaces built later in the frame draw
        // through it.
        graphics = screen.newTextGraphics()
        val canvas = Canvas(graphics, size.columns, size.rows, palette)
        // A resize invalidates the screen's cached cells; force a full clear + repaint.
        if (resized != null) screen.clear()
        canvas.fillBackground()
        // The cursor is hidden by default. The wizard, the search box, the prompt and the pairing
        // form place it again later in the same frame.
        screen.setCursorPosition(null)

        // Below 40 columns or 10 rows, only the warning is drawn.
        if (canvas.width < 40 || canvas.height < 10) {
            canvas.putText(0, 0, "Terminal too small")
            // On a one-row terminal the second line is clamped to row 0 and overwrites the first.
            canvas.putText(0, 1.coerceAtMost(canvas.height - 1), "40x10 minimum")
            screen.refresh(if (resized != null) Screen.RefreshType.COMPLETE else Screen.RefreshType.DELTA)
            return
        }
        when (val current = overlay) {
            is Overlay.Help -> {
                // Help is drawn as a box over the main screen when a panel fits, and over a blank
                // background otherwise.
                if (PanelLayout.fitsPanel(canvas.width, canvas.height)) {
                    drawScreen(canvas)
                    val box = PanelLayout.drawBox(canvas, "RenleVo keys", "any key closes")
                    HelpPage.drawHelp(canvas, box[0], box[1], box[2], box[3])
                } else { canvas.fillBackground(); HelpPage.drawHelp(canvas) }
            }
            is Overlay.SearchPanel -> {
                // Without room for the panel, only the main screen is drawn; keys still go to the
                // search handler.
                if (PanelLayout.fitsPanel(canvas.width, canvas.height)) {
                    drawScreen(canvas)
                    drawSearch(canvas, current)
                } else drawScreen(canvas)
            }
            is Overlay.Pairing -> animate(canvas)
            is Overlay.Wizard -> {
                drawScreen(canvas)
                // The wizard's draw returns where the text cursor belongs, or null to keep it
                // hidden.
                screen.setCursorPosition(setupKeys.draw(canvas))
            }
            else -> drawScreen(canvas)
        }
        // After a resize every cell is resent; otherwise only the changed cells go to the
        // terminal.
        screen.refresh(if (resized != null) Screen.RefreshType.COMPLETE else Screen.RefreshType.DELTA)
    }

    /**
     * The connect form, centred on the screen, until the pairing overlay finishes; the wipe that
     * ends it reveals the main screen underneath.
     */
    private fun animate(g: Canvas) {
        val now = System.currentTimeMillis()
        // Once the wipe has begun, the main screen is drawn first so the card clears over it.
        if (animator.state is ConnectState.WipingState) drawScreen(g)
        // The form reports its own cursor position through the callback.
        animator.draw(g, g.height, 0, now) { screen.setCursorPosition(it) }
    }

    private fun drawScreen(g: Canvas) {
        val state = app.player.state.value

        // Inside this method, screen names the top destination and shadows the Lanterna screen
        // field.
        val screen = screenStack.last()
        val data = filteredPage(screen)
        ScreenRenderer.drawMenu(g, currentTabKind())
        val filter = filterText[screen.key]
        val title = if (filter.isNullOrEmpty()) screen.label else "${screen.label}  filter: $filter"
        val menuRows = 2
        // Rows for recent messages: 0 unless the log was written recently, and then up to
        // messageLimit lines.
        val messageRows = (if (messageLog.wasRecentlyWritten()) messageLog.getRecent(messageLimit).size else 0)
        val nowPlaying = screen is Destination.NowPlaying
        val headerRows = if (nowPlaying) 1 else 6
        // With 40 terminal rows, 2 menu rows, a 6-row header and 2 message rows, the body gets 40
        // - 2 - 6 - 2 = 30 rows.
        val bodyHeight = g.height - menuRows - headerRows - messageRows

        // Up-next visibility follows the per-tab flags, lyrics visibility follows whether the
        // current track has lyrics, and the sidebar expands on Now Playing.
        val layout = PaneLayout.layout(
            width = g.width,
            areaY = menuRows,
            areaHeight = bodyHeight,
            upNextShown = shouldShowScreen(),
            lyricsShown = keyBindings.hasLyrics(state.currentTrack?.id),
            sidebarExpanded = nowPlaying,
        )
        // Focus falls back to the list when its pane is no longer laid out, for example after w
        // hides the side panes.
        if (viewMode !in layout.tabs) viewMode = PaneTab.BROWSER

        // focused is true when an up-next pane exists. On Now Playing it becomes drawNowPlaying's
        // full flag, which chooses between the full track panel and the compact layout.
        drawListScreen(
            g, layout.browser, screen, data, state.currentTrack?.id,
            title = if (data.loading) "$title  (loading)" else title,
            summary = data.summary,
            focused = layout.upNext != null,
        )
        layout.upNext?.let { renderUpNext(g, it) }
        layout.lyrics?.let { renderLyrics(g, it, state.currentTrack?.id) }

        // The quiz's round plays with its title hidden until the answer is given.
        if (!nowPlaying && !(screen is Destination.Game && appState.round != null && !appState.answered())) {
            // A 6 by 3 cover for the now-playing strip. It is skipped on Now Playing itself, and
            // on the quiz until the round is answered.
            val art = state.currentTrack?.coverArtId?.let { artRenderer.requestArt(it, 6, 3, palette) }
            ScreenRenderer.drawNowPlaying(g, app, art, messageRows)
        }
        drawMessages(g)
        drawFooter(g, layout)
        drawPrompt(g)
    }

    /**
     * Reads the same "screen:" plus tab name key that toggleSidePanes writes, with the tab's
     * pinned value as the default.
     */
    private fun shouldShowScreen(): Boolean {
        val top = currentTabKind()
        val key = if (screenStack.last() is Destination.Screen) "screen:${top.name}" else "screen:${top.name}"
        return flags[key] ?: top.pinned
    }

    private fun drawListScreen(
        g: Canvas, area: Rect, screen: Destination, data: TuiPage,
        currentId: String?, title: String, summary: String?, focused: Boolean,
    ) {
        // The browser pane gets the wide treatment only while it has focus, both for the box and
        // for gold rows.
        val wide = viewMode == PaneTab.BROWSER
        // drawBox returns the inner rectangle as an array of x, y, width and height.
        val inner = g.drawBox(area.x, area.y, area.width, area.height, title, summary, wide)

        // This area shadows the parameter and is the inside of the box. The sub-surface draws
        // relative to it.
        val area = Rect(inner[0], inner[1], inner[2], inner[3])
        val surface = createSubGraphics(graphics, area, palette)
        var top = 0

        // The card's rows, either 0 or coverRows + 1, push the list down and shrink the rows left
        // for it.
        val cardRows = drawMediaCard(surface, top, screen)
        top += cardRows
        val visible = area.height - cardRows
        // layoutCursor also stores the clamped cursor back in cursors, so the key handlers see the
        // same index that was drawn.
        val viewport = layoutCursor(screen, data, visible)

        // These screens draw their own content after the card and return, so the list rows below
        // are never drawn for them.
        when (screen) {
            is Destination.Listening -> {
                renderStats(surface, area); return
            }

            is Destination.NowPlaying -> {
                drawNowPlaying(surface, area, focused)
                return
            }

            is Destination.Game -> {
                renderQuiz(surface, area); return
            }

            is Destination.Activity -> {
                renderHistory(surface, area); return
            }

            else -> Unit
        }

        // The page's own message wins over the loading and empty texts.
        if (data.rows.isEmpty()) {
            surface.putText(
                1, top + 1, data.message ?: if (data.loading) "Loading" else "Nothing here.",
            )
            return
        }
        // Draws from the scroll offset and stops at the end of the data. For example, offset 10
        // with 15 visible rows shows rows 10 to 24.
        for (row in 0 until visible) {
            val index = viewport.offset + row
            if (index >= data.rows.size) break
            drawListRow(surface, top + row, data.rows[index], index == viewport.index, currentId, wide)
        }
    }

    /**
     * full is true when the separate up-next pane is laid out, which hands the work to
     * drawTrackPanel. Otherwise this compact layout draws its own up-next and lyrics sections.
     */
    private fun drawNowPlaying(surface: Canvas, area: Rect, full: Boolean) {
        val state = app.player.state.value
        val track = state.currentTrack
        if (track == null) {
            surface.putText(1, 1, "Nothing playing.", palette.foregroundColor())
            surface.putText(1, 3, "Press enter on anything in the library.", palette.dimmedColor())
            return
        }
        if (full) {
            drawTrackPanel(surface, area, track)
            return
        }
        // The cover is area height minus 6 rows, clamped to 6..22, and twice as many columns
        // capped at half the width. A 16 by 50 area gives 10 rows and 20 columns; a 40 by 100 area
        // gives 22 rows and 44 columns.
        val rows = (area.height - 6).coerceIn(6, 22)
        val columns = (rows * 2).coerceAtMost(area.width / 2)
        val art = track.coverArtId?.let { artRenderer.requestArt(it, columns, rows, palette) }
        art?.rows?.forEachIndexed { y, row ->
            row.forEachIndexed { x, block ->
                surface.putText(1 + x, y, block.glyph.toString(), block.top, block.bottom ?: palette.backgroundColor())
            }
        }
        // The text column starts two cells after the art, or at column 3 when there is no art.
        val left = 1 + (art?.columnCount ?: 0) + 2
        // Keep a gutter from the panel's right edge.
        val info = (area.width - left - 1).coerceAtLeast(10)

        surface.putText(left, 0, surface.truncate(track.title, info), palette.highlightColor(), bold = true)
        track.artist?.let {
            surface.putText(left, 1, surface.truncate(it, info), palette.foregroundColor())
        }
        track.album?.let {
            surface.putText(left, 2, surface.truncate(it, info), palette.dimmedColor())
        }
        // The app's subtitle takes precedence, and the generated quality badge is only a fallback;
        // both are hidden when the badge setting is off.
        val badge = if (app.settingsStore.state.value.showQualityBadge) {
            app.subtitleFor(track) ?: QualityBadgeInfo.create(
                track, app.settingsStore.state.value.qualityBadgeSettings,
            )?.text
        } else null
        val meta = listOfNotNull(track.year?.toString(), badge).joinToString("  ·  ")
        surface.putText(left, 3, surface.truncate(meta, info), palette.dimmedColor())

        var row = 5
        // The tracks after the current index, or the whole queue when no index is set.
        val upcoming = if (state.index >= 0) state.queue.drop(state.index + 1) else state.queue
        if (!full && row < area.height - 2) {
            surface.putText(left, row, "UP NEXT", palette.softColor(), bold = true)
            surface.putTextRight(row, upcoming.size.toString(), area.width - 1, palette.dimmedColor())
            row++

            state.playlistMixInUpNext?.let { mix ->
                surface.putText(left, row, surface.truncate(mixLabel(mix), info), palette.dimmedColor())
                row++
            }
            if (upcoming.isNotEmpty()) {
                // At most four queued tracks, centred on the cursor.
                val window = (area.height - row - 8).coerceAtLeast(0).coerceAtMost(4)
                queueCursor = queueCursor.coerceIn(0, upcoming.lastIndex)
                // Centres the cursor in the window. Cursor 5, window 4 and 10 tracks give start 3,
                // so tracks 3 to 6 show.
                val start = (queueCursor - window / 2).coerceIn(0, (upcoming.size - window).coerceAtLeast(0))
                for (offset in 0 until window) {
                    val i = start + offset
                    if (i >= upcoming.size) break
                    val item = upcoming[i]
                    val selected = i == queueCursor
                    if (selected) surface.putText(left - 2, row, palette.pointerIcon(), palette.highlightColor(), bold = true)
                    val duration = formatTime(item.duration)
                    surface.putTextRight(row, duration, area.width - 1, palette.dimmedColor())
                    surface.putText(
                        left,
                        row,
                        surface.truncate(item.title, info - duration.length - 2),
                        if (selected) palette.highlightColor() else palette.foregroundColor(),
                        bold = selected,
                    )
                    row++
                }
                row++
            } else {
                queueCursor = 0
                surface.putText(left, row, "Nothing queued", palette.dimmedColor())
                row += 2
            }
        }

        val lyrics = keyBindings.getLyrics(track.id)
        val lines = lyrics?.lines.orEmpty()
        if (!full && row < area.height - 2) {
            surface.putText(left, row, "LYRICS", palette.softColor(), bold = true)
            if (lyrics?.synced == true) {
                surface.putTextRight(row, "synced", area.width - 1, palette.dimmedColor())
            }
            row++
        }
        if (!full && lines.isEmpty() && row < area.height) {
            // isSettled separates a finished lookup that found nothing from one still loading,
            // which shows dots.
            val note = if (keyBindings.isSettled(track.id)) "None for this track" else palette.dotsIcon()
            surface.putText(left, row, note, palette.dimmedColor())
        }
        if (!full && lines.isNotEmpty() && row <= area.height - 1) {
            val active = keyBindings.lineIndexAt(lyrics, app.player.positionMs)
            val view = (area.height - row).coerceAtLeast(0)
            val wrapped = wrapLines(
                lines.map { it.text.ifBlank { "..." } },
                info,
            )
            // The total height in wrapped rows, which bounds how far the view can scroll.
            val contentHeight = wrapped.sumOf { it.wrapped.size }
            // Scroll so the active line sits in the middle of the visible rows.
            val start = (wrapped.getOrNull(active.coerceAtLeast(0))?.startRow ?: 0)
                .minus(view / 2)
                .coerceIn(0, (contentHeight - view).coerceAtLeast(0))
            val progress = app.player.positionMs
            val mode = app.settingsStore.state.value.karaoke
            // The karaoke mask for the active line at the current position, in the selected
            // highlight mode.
            val mask = lyrics?.let { data -> LyricsRenderer.maskFor(data, active, progress, mode) }
            for (line in wrapped) {
                // Only the active line gets per-row highlight masks.
                val words = if (line.index == active && mask != null && lyrics != null) {
                    LyricsRenderer.wordMasks(lyrics.lines[line.index].text, line.wrapped, mask)
                } else null
                line.wrapped.forEachIndexed { wrappedRow, text ->
                    val at = line.startRow + wrappedRow - start
                    if (at !in 0 until view) return@forEachIndexed
                    LyricsRenderer.drawLine(
                        canvas = surface,
                        x = left,
                        y = row + at,
                        text = text,
                        position = LyricsRenderer.positionOf(line.index, active),
                        mask = words?.getOrNull(wrappedRow),
                        theme = palette,
                    )
                }
            }
        }

        // Time, volume and progress bar on the last two rows.
        val bottom = area.height - 1
        surface.putText(
            1, bottom - 1,
            "${formatTime(app.player.positionMs)} / ${formatTime(state.durationMs)}",
            palette.dimmedColor(),
        )
        // The volume sits right-aligned on the same row as the time.
        ScreenRenderer.drawVolume(surface, bottom - 1, area.width - 1, app)
        surface.drawProgressBar(1, bottom, area.width - 2, ScreenRenderer.playbackProgress(app))
    }

    private fun renderHistory(graphics: Canvas, rect: Rect) {
        // The session's history lives in the same log that showStatus appends to.
        val entries = messageLog.getEntries()
        if (entries.isEmpty()) {
            graphics.putText(1, 1, "Nothing yet this session.", palette.dimmedColor())
            graphics.putText(1, 3, "Everything you do lands here with the time on it.", palette.dimmedColor())
            return
        }
        // Shows the newest entries that fit, oldest at the top; each line is coloured by the
        // entry's kind.
        entries.takeLast(rect.height).forEachIndexed { row, entry ->
            graphics.putText(
                1,
                row,
                graphics.truncate(messageLog.formatEntry(entry), rect.width - 2),
                when (entry.kind) {
                    MessageLog.EntryKind.TROUBLE -> palette.highlightColor()
                    MessageLog.EntryKind.PLAYBACK -> palette.palette.greenColor()
                    MessageLog.EntryKind.ORDINARY -> palette.foregroundColor()
                },
            )
        }
    }

    private fun renderStats(graphics: Canvas, rect: Rect) {
        val tracks = app.songs.value
        val stats = ListeningReport.buildStats(app, sessionStore)
        val gutter = 5
        val minPerColumn = 24
        // Three columns when the terminal is wide enough for them, else two.
        val columns = if (rect.width >= gutter + minPerColumn * 3) 3 else 2
        // The gutter is 5 and each column needs 24. Width 77 or more gives three columns; 53 to 76
        // gives two; under 53 the message asks for 55 columns (5 + 48 + 2).
        if (rect.width < gutter + minPerColumn * columns) {
            graphics.putText(1, 1, "Needs ${gutter + minPerColumn * columns + 2} columns for the grid", palette.dimmedColor())
            return
        }
        graphics.putText(
            1,
            0,
            TimeRange.entries.joinToString("   ") { range -> if (range == sessionStore) "[${timeRangeLabel(range)}]" else timeRangeLabel(range) },
            palette.dimmedColor(),
        )
        graphics.putText(1, 1, "[ ] changes the period", palette.dimmedColor())
        // The heatmap starts at row 3, and the summary line sits at row 11 below it.
        ListeningReport.drawHeatmap(graphics, 1, 3, stats, rect.width - 2)
        graphics.putText(1, 11, ListeningReport.summarize(stats), palette.foregroundColor())
        // The top lists always use three columns of a third of the inner width, whatever column
        // count was chosen above.
        val width = (rect.width - 2) / 3
        if (rect.height > 14 && width > 18) {
            val lists = listOf("ARTISTS" to stats.topArtists, "ALBUMS" to stats.topAlbums, "SONGS" to stats.topTracks)
            lists.forEachIndexed { column, (heading, entries) ->
                val left = 1 + column * width
                graphics.putText(left, 13, heading, palette.softColor(), bold = true)
                // At most 8 entries per list, fewer on short panes: height 20 leaves 5.
                entries.take((rect.height - 15).coerceAtMost(8)).forEachIndexed { index, entry ->
                    val plays = entry.plays.toString()
                    val label = graphics.truncate(entry.name, width - plays.length - 3)
                    graphics.putText(left, 14 + index, label, palette.foregroundColor())
                    graphics.putText(left + width - plays.length - 2, 14 + index, plays, palette.dimmedColor())
                }
            }
        }
    }

    private fun renderQuiz(graphics: Canvas, rect: Rect) {
        // With no round, the text depends on whether tracks are still being fetched or the library
        // simply has no usable year.
        val round = appState.round
        if (round == null) {
            if (awaitingTrackList) {
                graphics.putText(1, 1, "Fetching your library to ask about...", palette.foregroundColor())
                graphics.putText(1, 3, "The first round deals as soon as it lands.", palette.dimmedColor())
            } else {
                graphics.putText(1, 1, "No song in your library carries a year.", palette.foregroundColor())
                graphics.putText(1, 3, "The question is made of the year tag, so a library without one cannot be asked.", palette.dimmedColor())
            }
            return
        }
        graphics.putText(1, 0, "Playing now, title hidden.", palette.foregroundColor(), bold = true)
        graphics.putText(1, 1, "Nothing about this track is on screen until you answer.", palette.dimmedColor())
        // After an answer, the correct year gets a star in green and a wrong pick gets an x.
        // Before the answer, only the selected year is highlighted with a pointer.
        round.options.forEachIndexed { index, year ->
            val row = 3 + index
            val selected = index == appState.index
            val correct = appState.answered() && year == round.answer
            val wrong = appState.answered() && round.picked != null && year == round.picked
            if (selected && !appState.answered()) graphics.putText(1, row, palette.pointerIcon(), palette.highlightColor(), bold = true)
            val suffix =
                if (correct) " ${palette.starIcon()}" else if (wrong) " x" else ""
            graphics.putText(
                3,
                row,
                "$year$suffix",
                if (correct) {
                    palette.palette.greenColor()
                } else if (selected && !appState.answered()) {
                    palette.highlightColor()
                } else {
                    palette.foregroundColor()
                },
                bold = selected || correct,
            )
        }
        // One blank row under the last option, then the feedback or the scoring hint.
        val footerRow = 3 + round.options.size + 1
        if (appState.answered()) {
            graphics.putText(1, footerRow, appState.feedback ?: "", palette.foregroundColor())
            graphics.putText(1, footerRow + 1, "enter deals another round", palette.dimmedColor())
        } else {
            graphics.putText(1, footerRow, "exact 10 points  ·  within two 8", palette.dimmedColor())
        }
        // The running score stays pinned to the pane's last row.
        graphics.putText(1, rect.height - 1, "score ${appState.score} over ${appState.attempts} rounds  ·  best run ${appState.bestStreak}", palette.dimmedColor())
    }

    /**
     * Returns the rows the card used, coverRows + 1, or 0 when nothing was drawn: no cover id,
     * too little room, or art not yet available from the cache.
     */
    private fun drawMediaCard(graphics: Canvas, from: Int, card: Destination): Int {
        // Only album and artist detail screens get a card; every other destination returns 0 rows.
        val info = when (card) {
            is Destination.AlbumDetail -> {
                val album = card.album
                Quad(
                    album.coverArtId,
                    LyricsTitleFormatter.removeParenthesizedSuffix(album.name, album.version),
                    album.artist,
                    listOfNotNull(
                        LyricsTitleFormatter.trimToNull(album.version),
                        album.year?.toString(),
                        album.songCount?.let { if (it == 1) "1 song" else "$it songs" },
                        album.duration?.let { formatTime(it) },
                    ).joinToString("  ·  "),
                )
            }
            is Destination.ArtistDetail -> {
                val artist = card.artist
                Quad(artist.coverArtId, artist.name, null, artist.albumCount?.let { if (it == 1) "1 album" else "$it albums" } ?: "")
            }
            else -> return 0
        }
        val id = info.cover
        val title = info.title
        val artist = info.subtitle
        val subtitle = info.detail
        // No cover id means no card at all, even though the text is known.
        if (id == null) return 0
        // The cover is drawn only when the canvas has room for it and the text beside it.
        if (graphics.height >= coverRows + 6 && graphics.width >= coverWidth + 24) {
            // The card needs coverRows + 6 = 17 rows and coverWidth + 24 = 46 columns. Art not
            // loaded yet returns 0, so the list uses the full height until the cover arrives.
            val art = artRenderer.requestArt(id, coverWidth, coverRows, palette) ?: return 0
            art.rows.forEachIndexed { dy, line ->
                line.forEachIndexed { dx, cell ->
                    graphics.putText(2 + dx, from + dy, cell.glyph.toString(), cell.top, cell.bottom ?: palette.backgroundColor())
                }
            }
            val textX = 2 + coverWidth + 2
            graphics.putText(textX, from + 1, graphics.truncate(title, graphics.width - textX - 1), palette.softColor(), bold = true)
            artist?.let { graphics.putText(textX, from + 2, graphics.truncate(it, graphics.width - textX - 1), palette.foregroundColor()) }
            if (subtitle.isNotEmpty()) graphics.putText(textX, from + 3, graphics.truncate(subtitle, graphics.width - textX - 1), palette.dimmedColor())
            return coverRows + 1
        }
        return 0
    }

    private fun mixLabel(mix: PlaylistMix): String {
        // The mix name followed by an inline stop hint.
        return PlaylistMix.mixedLabel(mix.secondPlaylistName) + "  X Stop mix"
    }

    private fun renderUpNext(graphics: Canvas, rect: Rect) {
        val playback = app.player.state.value
        val expanded = viewMode == PaneTab.UP_NEXT
        // The same upcoming list that drawNowPlaying uses: everything after the current index.
        val pending = if (playback.index >= 0) playback.queue.drop(playback.index + 1) else playback.queue
        val inner = graphics.drawBox(rect.x, rect.y, rect.width, rect.height, "UP NEXT", pending.size.toString(), expanded)
        val body = Rect(inner[0], inner[1], inner[2], inner[3])
        // Built from the frame's TextGraphics field, because the graphics parameter here is a
        // Canvas.
        val scoped = createSubGraphics(this.graphics, body, palette)
        if (pending.isEmpty()) {
            scoped.putText(1, 0, "Nothing queued", palette.dimmedColor())
            return
        }
        // The queue can shrink between frames, so the cursor is clamped on every draw.
        queueCursor = queueCursor.coerceIn(0, pending.lastIndex)
        val mix = playback.playlistMixInUpNext
        if (mix != null) scoped.putText(1, 0, scoped.truncate(mixLabel(mix), body.width - 2), palette.dimmedColor())
        // The mix line takes row 0 and pushes the list down by one.
        val offset = if (mix != null) 1 else 0
        val window = (body.height - offset).coerceAtLeast(0)
        // Keep the cursor row in the middle of the visible window.
        val start = (queueCursor - window / 2).coerceIn(0, (pending.size - window).coerceAtLeast(0))
        for (row in 0 until window) {
            val i = start + row
            if (i >= pending.size) break
            val track = pending[i]
            // The pointer appears only when the up-next pane has focus.
            val selected = expanded && i == queueCursor
            val y = row + offset
            if (selected) scoped.putText(0, y, palette.pointerIcon(), palette.highlightColor(), bold = true)
            // The number shown is the 1-based position in the whole queue. With current index 4,
            // the first upcoming track shows as 6.
            scoped.putText(1, y, (playback.index + 2 + i).toString().padStart(3), palette.dimmedColor())
            val length = formatTime(track.duration)
            scoped.putTextRight(y, length, body.width, palette.dimmedColor())
            scoped.putText(5, y, scoped.truncate(track.title, body.width - 6 - length.length), if (selected) palette.highlightColor() else palette.foregroundColor(), bold = selected)
        }
    }

    private fun renderLyrics(graphics: Canvas, rect: Rect, songId: String?) {
        val expanded = viewMode == PaneTab.LYRICS
        // lyricIndex is clamped to the lines on every draw, so switching tracks cannot leave it
        // out of range.
        val lyrics = keyBindings.getLyrics(songId)
        val lines = lyrics?.lines.orEmpty()
        val content = graphics.drawBox(rect.x, rect.y, rect.width, rect.height, "LYRICS", lyrics?.takeIf(Lyrics::synced)?.let { "synced" }, expanded)
        val body = Rect(content[0], content[1], content[2], content[3])
        val scoped = createSubGraphics(this.graphics, body, palette)
        // Returning here keeps lyricIndex.coerceIn(0, lines.lastIndex) below from running with
        // an upper bound of -1, which would throw.
        if (lines.isEmpty()) {
            scoped.putText(1, 0, "No lyrics", palette.dimmedColor())
            return
        }
        // The position and current line are read once, so the scroll and the highlight agree
        // within a frame.
        val positionMs = app.player.positionMs
        val current = keyBindings.lineIndexAt(lyrics, positionMs)
        val window = body.height
        val width = (body.width - 3).coerceAtLeast(1)
        // Blank lines show as an ellipsis; each lyric line wraps into one or more rows.
        val rows = wrapLines(lines.map { line -> line.text.ifBlank { "..." } }, width)
        val totalRows = rows.sumOf { it.wrapped.size }
        // The expanded card follows its cursor, otherwise the line being sung.
        val follow = if (!expanded) current.coerceAtLeast(0) else lyricIndex.coerceIn(0, lines.lastIndex)
        // Centres the followed line. If it starts at wrapped row 20 with a 10-row window and 50
        // rows in all, drawing starts at row 15.
        val start = ((rows.getOrNull(follow)?.startRow ?: 0) - window / 2).coerceIn(0, (totalRows - window).coerceAtLeast(0))
        val highlightMode = app.settingsStore.state.value.karaoke
        // The mask covers only the line being sung, whatever line the cursor follows.
        val mask = lyrics?.let { LyricsRenderer.maskFor(it, current, positionMs, highlightMode) }
        for (wrapped in rows) {
            val sung = wrapped.index == current
            val cursorLine = expanded && wrapped.index == follow
            val wordMask = if (sung && mask != null && lyrics != null) {
                LyricsRenderer.wordMasks(lyrics.lines[wrapped.index].text, wrapped.wrapped, mask)
            } else {
                null
            }
            wrapped.wrapped.forEachIndexed { index, text ->
                val y = wrapped.startRow + index - start
                if (y >= 0 && y < window) {
                    // The cursor pointer marks only the first wrapped row of its line.
                    if (cursorLine && index == 0) scoped.putText(0, y, palette.pointerIcon(), palette.highlightColor(), bold = true)
                    LyricsRenderer.drawLine(scoped, 2, y, text, LyricsRenderer.positionOf(wrapped.index, current), wordMask?.getOrNull(index), palette)
                }
            }
        }
    }


    private fun drawTrackPanel(
        g: Canvas,
        c: Rect,
        track: Track,
    ) {
        // Playback and settings are read once at the top, so every row of the panel uses the same
        // snapshot.
        val playback = app.player.state.value
        val settings = app.settingsStore.state.value
        val width = c.width
        // A local rating override comes first, then the track's own rating, then 0.
        val rating = app.ratingOverrides.value.ratingFor(track.id) ?: track.userRating ?: 0

        // Null when there are no stats, or when both parts are switched off or missing; each part
        // has its own setting.
        val statsLine = app.trackStats.value?.let { stats ->
            val count = stats.userPlays
                ?.takeIf { settings.showMyPlayCount }
                ?.let { CountFormatter.formatWithUnit(it, stats.userPlaysSource) }
            val listeners = StatsSourcePicker.pick(stats.count, settings.myPlayCountSource)
                ?.takeIf { settings.showListenerCounts }
                ?.let { "${palette.diamondIcon()} ${LastFmClient.formatCount(it)}" }
            listOfNotNull(count, listeners).joinToString("   ").takeIf { it.isNotEmpty() }
        }
        // Only positive play counts give a line; the last-played date is added when it parses.
        val playLine = track.playCount?.takeIf { it > 0 }?.let { count ->
            val lastPlayed = track.playedAt?.let { formatPlayedDate(it) }
            if (lastPlayed != null) "played $count×, last $lastPlayed" else "played $count×"
        }
        val infoLine = listOfNotNull(statsLine, playLine).joinToString("   ")

        // The seed name is added only when a source is available, as in automixSeedName.
        val autoMixLabel = if (app.autoMix.enabled.value) {
            listOfNotNull("${palette.diamondIcon()} AutoMix", automixSeedName()).joinToString(" · ")
        } else {
            null
        }
        // Sleeping at the end of the track takes precedence over a timed deadline; the deadline
        // shows as time remaining from now.
        val sleepLabel = if (app.sleepingAtEndOfTrack.value) {
            PlayerLayout.withEndOfTrack(palette.sleepIcon())
        } else {
            app.sleepDeadline.value?.let {
                PlayerLayout.formatElapsed(it - System.currentTimeMillis(), palette.sleepIcon())
            }
        }
        val activityLabel = app.activityLabel.value?.let { "${palette.arrowIcon()} $it" }
        val noScrobbleLabel =
            if (app.exclusionStore.currentState.excludesTrack(track, ExclusionKind.SCROBBLE)) "no scrobble" else null
        val statusLine = listOfNotNull(autoMixLabel, sleepLabel, activityLabel, noScrobbleLabel)
            .joinToString("    ")

        // The plan gets which optional rows exist, so rows that are absent do not take space.
        val layout = PlayerLayout.computePlan(
            width,
            c.height,
            PlayerLayout.Facts(true, infoLine.isNotEmpty(), statusLine.isNotEmpty()),
        )

        // The cover is requested at the size the plan chose.
        val art = track.coverArtId?.let { artRenderer.requestArt(it, layout.artColumns, layout.artRows, palette) }
        // Runs before lastCover is updated, so it compares the new cover against the one shown on
        // the previous draw.
        onSelectionChanged(playback.index, track.id, lastCover, art)
        // A missing new cover keeps the previous one as lastCover.
        lastCover = art ?: lastCover

        // While a fade runs the old cover slides out and the new one slides in.
        val now = System.currentTimeMillis()
        // While a fade runs, progress moves from 0 to 1; with no fade it stays at 1 and the art is
        // drawn without offset.
        val fading = CoverFade.isRunning(fadeStartMillis, now)
        val progress = if (fading) CoverFade.progress(fadeStartMillis ?: now, now) else 1.0f
        if (fading) {
            // Both covers are drawn shifted in the same direction; drawArt clips cells that slide
            // off either edge.
            drawArt(layout, width, g, previousCover, CoverFade.outgoingOffset(progress, layout.artColumns, fadeCurve))
            drawArt(layout, width, g, art, CoverFade.incomingOffset(progress, layout.artColumns, fadeCurve))
        } else {
            drawArt(layout, width, g, art, 0)
        }

        val title = buildString {
            if (app.isTrackFavorite(track)) {
                append(palette.heartIcon()).append("  ")
            }
            append(track.title)
            if (track.explicitStatus == ContentRating.EXPLICIT) {
                append("  ").append(palette.explicitIcon())
            }
        }
        drawCentered(c, g, width, layout.titleY, title, palette.highlightColor(), true)
        drawCentered(c, g, width, layout.artistY, track.artist ?: "", palette.secondaryTextColor())

        layout.ratingY?.let { row ->
            if (row < c.height) {
                // The meter string is built only to measure its width for centring; the stars are
                // then drawn one by one with their own colours.
                val stars = PlayerLayout.buildMeter(rating, palette.starIcon(), palette.emptyStarIcon())
                var x = PlayerLayout.centerOffset(width, g.columnWidth(stars))
                for (i in 0 until 5) {
                    // The rating is clamped, so an out-of-range value still draws exactly five
                    // cells.
                    val filled = i < rating.coerceIn(0, 5)
                    g.putText(
                        x,
                        row,
                        if (filled) palette.starIcon() else palette.emptyStarIcon(),
                        if (filled) palette.highlightColor() else palette.dimmedColor(),
                        bold = filled,
                    )
                    // Each star advances by its own glyph width plus a one-cell gap, which matches
                    // how the meter was measured.
                    x += g.columnWidth(if (filled) palette.starIcon() else palette.emptyStarIcon()) + 1
                }
            }
        }

        // A fraction such as "4/12" from the queue position, when that setting is on and a
        // position exists.
        val positionText = if (settings.library.showTrackPosition) {
            TrackPosition.positionOf(playback.queue, playback.index)
                ?.let { PlayerLayout.formatFraction(it.index, it.total) }
        } else {
            null
        }
        val qualityText = if (settings.showQualityBadge) {
            app.qualityLabel(track)
                ?: QualityBadgeInfo.create(track, app.settingsStore.state.value.qualityBadgeSettings)?.text
        } else {
            null
        }
        drawCentered(
            c,
            g,
            width,
            layout.metaY,
            listOfNotNull(track.album, track.year?.toString(), qualityText, positionText).joinToString(" · "),
            palette.dimmedColor(),
        )
        layout.listenersY?.let { row ->
            drawCentered(c, g, width, row, infoLine, palette.dimmedColor())
        }

        // The bar gets the width left after both margins, the two time labels and two spaces, at
        // least 4. Width 80, margin 4 and labels "1:23" and "4:05" give 80 - 8 - 4 - 4 - 2 = 62.
        if (layout.barY < c.height) {
            val elapsed = formatTime(app.player.positionMs)
            val total = formatTime(playback.durationMs)
            val margin = PlayerLayout.computeSpacing(width)
            val barWidth = (width - 2 * margin - elapsed.length - total.length - 2).coerceAtLeast(4)
            g.putText(margin, layout.barY, elapsed, palette.dimmedColor())
            g.drawProgressBar(margin + elapsed.length + 1, layout.barY, barWidth, ScreenRenderer.playbackProgress(app))
            g.putTextRight(layout.barY, total, width - margin, palette.dimmedColor())
        }

        if (layout.controlsY < c.height) {
            // "REPEAT" alone when repeat is off, otherwise followed by the mode name in capitals.
            val repeatName = playback.repeatMode.name.lowercase(Locale.ROOT)
            val repeatText = if (repeatName == "off") {
                "REPEAT"
            } else {
                "REPEAT " + playback.repeatMode.name.uppercase(Locale.ROOT)
            }
            val volume = (app.player.volume.value * 100).toInt().coerceIn(0, 100)
            // Rounds the percentage to 16 cells: 50% gives (800 + 50) / 100 = 8, and 33% gives
            // (528 + 50) / 100 = 5.
            val volumeCells = ((16 * volume + 50) / 100).coerceIn(0, 16)
            val shuffleLabel = palette.shuffleIcon() + " " +
                (if (playback.shuffleMode == ShuffleMode.SMART) "SMART SHUFFLE" else "SHUFFLE")
            val repeatLabel = palette.repeatIcon() + " " + repeatText
            val autoMixText = palette.diamondIcon() + " AUTOMIX"
            val volumeLabel = "VOL "
            // The width is measured with a full bar and " 100", so the row's start does not shift
            // as the volume changes.
            val controls = shuffleLabel + "     " + repeatLabel + "     " + autoMixText + "     " + volumeLabel +
                palette.fullBlockChar().toString().repeat(16) + " 100"
            val row = layout.controlsY
            // Each label is lit in the highlight colour only while its mode is on.
            var x = PlayerLayout.centerOffset(width, g.columnWidth(controls))
            val shuffleOn = playback.shuffleEnabled
            val repeatOn = playback.repeatMode.name.lowercase(Locale.ROOT) != "off"
            val autoMixOn = app.autoMix.enabled.value
            g.putText(x, row, shuffleLabel, if (shuffleOn) palette.highlightColor() else palette.secondaryTextColor(), bold = true)
            x += g.columnWidth(shuffleLabel) + 5
            g.putText(x, row, repeatLabel, if (repeatOn) palette.highlightColor() else palette.secondaryTextColor(), bold = true)
            x += g.columnWidth(repeatLabel) + 5
            g.putText(x, row, autoMixText, if (autoMixOn) palette.highlightColor() else palette.secondaryTextColor(), bold = true)
            x += g.columnWidth(autoMixText) + 5
            g.putText(x, row, volumeLabel, palette.secondaryTextColor(), bold = true)
            x += volumeLabel.length
            // Filled cells take a colour from the gradient by position; the rest are dim shade
            // blocks.
            for (i in 0 until 16) {
                val filled = i < volumeCells
                g.putText(
                    x + i,
                    row,
                    (if (filled) palette.fullBlockChar() else palette.shadeBlockChar()).toString(),
                    if (filled) palette.interpolateColor(i.toFloat() / 16) else palette.dimmedColor(),
                    bold = true,
                )
            }
            // The number printed is the real volume, which can be narrower than the " 100" used
            // for centring.
            x += 16
            g.putText(x, row, " $volume", palette.highlightColor(), bold = true)
        }

        layout.statusY?.let { row ->
            drawCentered(c, g, width, row, statusLine, palette.highlightColor())
        }
    }

    /** "today", "yesterday", a weekday within the last week, else a short date; null if unparseable. */
    private fun formatPlayedDate(s: String): String? = runCatching {
        // Tries an offset timestamp first, then a plain Instant. If both fail, the outer
        // runCatching returns null.
        val instant = runCatching { OffsetDateTime.parse(s).toInstant() }
            .getOrElse { Instant.parse(s) }
        val date = instant.atZone(ZoneId.systemDefault()).toLocalDate()
        val today = LocalDate.now()
        // Days between the played date and today in the system zone; a future date is negative and
        // shows as "today".
        val days = ChronoUnit.DAYS.between(date, today)
        when {
            days <= 0L -> "today"
            days == 1L -> "yesterday"
            // Two to six days back shows the full English weekday; a week or more shows the day
            // and a short month name.
            days < 7L -> "on " + date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
            else -> "on " + date.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
        }
    }.getOrNull()

    private fun automixSeedName(): String? {
        val accounts = app.enrichmentAccounts.value
        // The label of the first source chosen for the saved preference and the linked accounts,
        // or null when none qualifies.
        return SourceSelector.selectSources(
            RecommendationMode.AUTOMIX,
            app.settingsStore.state.value.autoMixSource,
            !accounts.lastFmUsername.isNullOrBlank(),
            !accounts.listenBrainzToken.isNullOrBlank(),
        ).firstOrNull()?.label
    }

    /**
     * Toggles AutoMix from its current state; switching on also names the seed source in the
     * status.
     */
    private fun handleAutoMixToggle() {
        if (app.autoMix.enabled.value) {
            app.autoMix.disable()
            showStatus("AutoMix off", MessageLog.EntryKind.PLAYBACK)
        } else {
            app.autoMix.enable()
            showStatus(
                listOfNotNull("AutoMix on", automixSeedName()).joinToString(" · "),
                MessageLog.EntryKind.PLAYBACK,
            )
        }
    }

    private fun cycleAutoMixSeed() {
        val type = SourcePreference.entries
        // Steps to the next source and wraps at the end. If the saved value is not found, indexOf
        // gives -1, so the first entry is chosen.
        val next = type[(type.indexOf(app.settingsStore.state.value.autoMixSource) + 1) % type.size]
        app.setAutoMixSource(next)
        showStatus(
            "AutoMix seeds from · " + seedSourceLabel(next),
            MessageLog.EntryKind.PLAYBACK,
        )
    }

    /** Steps through the sleep timer options; stepping past the last one turns the timer off. */
    private fun cycleSleepTimer() {
        // If the timer ended elsewhere, the cycle restarts, so presses go end of track, 15, 30,
        // 45, 60, then off.
        if (!app.sleepTimerActive.value) sleepTimerIndex = -1
        val next = sleepTimerIndex + 1
        // Stepping past 60 cancels the timer and resets the index.
        if (next >= sleepTimerOptions.size) {
            app.cancelSleepTimer()
            sleepTimerIndex = -1
            showStatus("Sleep timer off", MessageLog.EntryKind.PLAYBACK)
        } else {
            sleepTimerIndex = next
            val minutes = sleepTimerOptions[next]
            if (minutes == null) {
                app.sleepAfterCurrentTrack()
                showStatus("Sleep timer: end of track", MessageLog.EntryKind.PLAYBACK)
            } else {
                app.startSleepTimer(minutes)
                showStatus("Sleep timer $minutes min", MessageLog.EntryKind.PLAYBACK)
            }
        }
    }

    /** Number row sets the current track's rating: 1..5 stars, 0 clears it. */
    private fun handleRatingKey(stroke: KeyStroke) {
        // The prompt closes first, so any key ends it, even a non-digit or one pressed with
        // nothing playing.
        overlay = Overlay.Browse
        val track = app.player.state.value.currentTrack ?: return
        // Only the digits 0 to 5 rate; other keys just close the prompt.
        val digit = stroke.character?.digitToIntOrNull()?.takeIf { it in 0..5 } ?: return
        app.rate(track.id, digit)
        showStatus(
            if (digit == 0) "Rating cleared"
            else "Rated $digit ${if (digit == 1) "star" else "stars"}",
            MessageLog.EntryKind.PLAYBACK,
        )
    }

    private fun cycleLyricsMode() {
        val current = app.settingsStore.state.value.karaoke
        val all = HighlightMode.entries
        // Cycles through every highlight mode and wraps to the first.
        val next = all[(all.indexOf(current) + 1) % all.size]
        // The write is asynchronous; the status already names the new mode.
        scope.launch { app.settingsStore.update { it.copy(karaoke = next) } }
        showStatus("Lyrics: ${LyricsRenderer.label(next)}")
    }

    /**
     * One list row: the cursor or playing mark, an optional leading number,
     * the primary and secondary text, and the favorite and download marks
     * with the trailing text right-aligned.
     */
    private fun drawListRow(
        canvas: Canvas,
        y: Int,
        row: TuiRow,
        active: Boolean,
        playingId: String?,
        gold: Boolean,
    ) {
        // Headings carry no marks, numbers or trailing text.
        if (row.isHeading) {
            // Headings are drawn uppercase and bold.
            canvas.putText(1, y, row.primary.uppercase(), palette.highlightColor(), bold = true)
            return
        }
        // A row counts as playing only when it has a track id equal to the current track's id.
        val playing = row.trackId != null && row.trackId == playingId
        // The cursor pointer takes precedence over the playing mark on the same row.
        val prefix = when {
            active -> palette.pointerIcon()
            playing -> palette.playIcon()
            else -> " "
        }
        // Themes that mark selection with a filled band keep the plain text tone.
        val bandTheme = (palette.scheme.selection != null)
        // On band themes every row keeps the plain foreground colour; elsewhere the active row is
        // highlighted and the playing row green.
        val fg = when {
            active && gold && !bandTheme -> palette.highlightColor()
            active && !bandTheme -> palette.highlightColor()
            playing && !bandTheme -> palette.palette.greenColor()
            else -> palette.foregroundColor()
        }
        // On band themes the active gold row is drawn over a filled band.
        val banded = active && gold && bandTheme
        if (banded) canvas.fillRow(y, palette.palette.panelColor(), true)
        // The playing mark stays green on every theme unless the row is also active.
        canvas.putText(1, y, prefix, fg = if (playing && !active) palette.palette.greenColor() else fg, bg = if (banded) palette.palette.panelColor() else palette.backgroundColor())

        var col = 3
        val num = row.leading
        if (num != null) {
            // The leading number is right-aligned to three cells, followed by one space.
            val padded = num.padStart(3)
            canvas.putText(col, y, padded, fg = fg, bg = if (banded) palette.palette.panelColor() else palette.backgroundColor())
            col += padded.length + 1
        }

        val star = buildString {
            if (row.starred) append("${palette.heartIcon()} ")
            if (row.downloaded) append("${palette.downIcon()} ")
        }
        // The heart and download marks come before the trailing text; the whole group is
        // right-aligned.
        val right = star + (row.trailing ?: "")
        val rightText = right.trimEnd()
        if (rightText.isNotEmpty()) {
            canvas.putTextRight(y, rightText, canvas.width - 1, fg = fg, bg = if (banded) palette.palette.panelColor() else palette.backgroundColor())
        }

        // Reserves the right-hand text plus a two-cell gap; the primary text gets what remains
        // after col.
        val rightEdge = canvas.width - 1 - (if (rightText.isEmpty()) 0 else canvas.columnWidth(rightText) + 2)
        val gapRoom = (rightEdge - col).coerceAtLeast(0)
        val sub = row.secondary
        if (sub.isNullOrBlank()) {
            canvas.putText(col, y, canvas.truncate(row.primary, gapRoom), fg = fg, bold = active, bg = if (banded) palette.palette.panelColor() else palette.backgroundColor())
        } else {
            // Primary text takes about two thirds of the free space, the
            // secondary text the rest.
            val primaryW = (gapRoom * 2 / 3).coerceAtLeast(1)
            canvas.putText(col, y, canvas.truncate(row.primary, primaryW), fg = fg, bold = active, bg = if (banded) palette.palette.panelColor() else palette.backgroundColor())
            // With 60 free columns, the primary text gets 40 and the secondary text starts one
            // cell later, running up to the right edge.
            val subCol = col + primaryW + 1
            if (subCol < rightEdge) {
                canvas.putText(subCol, y, canvas.truncate(sub, rightEdge - subCol), fg = fg, bg = if (banded) palette.palette.panelColor() else palette.backgroundColor())
            }
        }
    }

    /**
     * Key legend on the bottom row for the current screen, overlay and pane,
     * with the list toggle rendered live ("t flat list").
     */
    private fun drawFooter(canvas: Canvas, pane: PaneLayout) {
        // Screen-specific hints are checked first and return early. Only the generic screens build
        // the list of parts below.
        val top = screenStack.last()
        val y = canvas.height - 1
        if (top is Destination.Game) {
            val hint = when {
                appState.answered() -> "enter another round  ·  left back  ·  ? keys"
                else -> "↑↓ pick a year  ·  enter answer  ·  left back  ·  ? keys"
            }
            canvas.putText(1, y, canvas.truncate(hint, canvas.width - 2), fg = palette.mutedTextColor())
            return
        }
        if (top is Destination.Listening) {
            canvas.putText(
                1, y,
                canvas.truncate("[ ] period  ·  left back  ·  ? keys", canvas.width - 2),
                fg = palette.mutedTextColor(),
            )
            return
        }
        if (top is Destination.NowPlaying) {
            val hint = when (overlay) {
                is Overlay.RatePrompt -> "rate: 1 to 5 stars  ·  0 clears  ·  esc cancels"
                else -> "↑↓ up next  ·  enter play  ·  tab lyrics  ·  x remove  ·  m automix  ·  z sleep  ·  * rate  ·  ? keys"
            }
            canvas.putText(1, y, canvas.truncate(hint, canvas.width - 2), fg = palette.mutedTextColor())
            return
        }
        if (top is Destination.ThemePicker) {
            canvas.putText(
                1, y,
                canvas.truncate("↑↓ move  ·  enter wear this theme  ·  esc back  ·  ? keys", canvas.width - 2),
                fg = palette.mutedTextColor(),
            )
            return
        }
        if (top is Destination.Screen && top.screen == Tab.SETTINGS && viewMode == PaneTab.BROWSER) {
            canvas.putText(1, y, canvas.truncate("↑↓ move  ·  enter change  ·  ? keys", canvas.width - 2), fg = palette.mutedTextColor())
            return
        }
        // The parts depend on the focused pane; the t, tab, / and ? hints are added after them.
        val parts = buildList {
            when (viewMode) {
                PaneTab.BROWSER -> {
                    add("↑↓ move")
                    add("enter play")
                    add("→ open")
                    add("a queue")
                    add("f favorite")
                }
                PaneTab.UP_NEXT -> {
                    add("↑↓ move")
                    add("enter jump here")
                    add("x remove")
                    add("c clear")
                }
                PaneTab.LYRICS -> {
                    add("↑↓ move")
                    add("enter seek to line")
                    add("K style")
                }
            }
            if (viewMode == PaneTab.BROWSER) {
                val top = screenStack.last()
                if (top is Destination.Screen && top.screen == Tab.SONGS) {
                    // The hint names the mode t switches to, not the current one.
                    add(if (libraryView.isGrouped) "t flat list" else "t tree")
                }
            }
            // tab is offered only when there is more than one pane to move to.
            if (pane.tabs.size > 1) add("tab ${tabLabel(pane)}")
            add("/ search")
            add("? keys")
        }
        canvas.putText(1, y, canvas.truncate(parts.joinToString("  ·  "), canvas.width - 2), fg = palette.mutedTextColor())
    }

    /**
     * Where tab would land, named like the pane it opens.
     */
    private fun tabLabel(pane: PaneLayout): String = when (pane.cycleTab(viewMode, 1)) {
        // Asks the layout which tab one step forward would land on.
        PaneTab.BROWSER -> "list"
        PaneTab.UP_NEXT -> "up next"
        PaneTab.LYRICS -> "lyrics"
    }

    /**
     * Draws the recent message log above the bottom row and returns how many
     * lines it took.
     */
    private fun drawMessages(canvas: Canvas): Int {
        if (!messageLog.wasRecentlyWritten()) return 0
        val entries = messageLog.getRecent(messageLimit)
        // Entries sit directly above the footer row. drawScreen reserves the same number of rows
        // through its own messageRows check.
        val top = canvas.height - 1 - entries.size
        entries.forEachIndexed { i, m ->
            val y = top + i
            val line = canvas.truncate(messageLog.formatEntry(m), canvas.width - 2)
            // Trouble, playback and ordinary entries each get their own tone.
            val fg = when (m.kind) {
                MessageLog.EntryKind.TROUBLE -> palette.highlightColor()
                MessageLog.EntryKind.PLAYBACK -> palette.palette.greenColor()
                MessageLog.EntryKind.ORDINARY -> palette.mutedTextColor()
            }
            canvas.putText(1, y, line, fg = fg)
        }
        // Returns the line count, though drawScreen does not use it.
        return entries.size
    }

    private fun drawSearch(canvas: Canvas, panel: Overlay.SearchPanel) {
        // The results are rebuilt from the library browser on every frame, from the overlay's
        // current text.
        val rows = searchResults()
        val box = PanelLayout.drawBox(canvas, "Search", if (rows.isEmpty()) "esc closes" else "enter opens, esc closes")
        val prompt = "/ "
        canvas.putText(box[0], box[1], prompt, fg = palette.highlightColor(), bold = true)
        canvas.putText(box[0] + prompt.length, box[1], canvas.truncate(panel.value, box[2] - prompt.length))
        // The cursor is placed after the typed text and capped at the last column.
        screen.setCursorPosition(
            TerminalPosition((box[0] + prompt.length + canvas.columnWidth(panel.value)).coerceAtMost(canvas.width - 1), box[1]),
        )

        if (panel.value.isBlank()) {
            canvas.putText(box[0], box[1] + 2, "Type to search.", fg = palette.placeholderColor())
            return
        }
        if (app.isSearching.value) {
            canvas.putText(box[0], box[1] + 2, "Searching...", fg = palette.placeholderColor())
            return
        }
        if (rows.isEmpty()) {
            canvas.putText(box[0], box[1] + 2, "Nothing found.", fg = palette.placeholderColor())
            return
        }
        // Keep the cursor row near the middle of the visible window.
        val visible = (box[3] - 2).coerceAtLeast(1)
        // The box height minus the prompt row and a spacer row, at least 1. The cursor row is
        // centred the same way as in the other lists.
        val start = (panel.cursor - visible / 2).coerceIn(0, (rows.size - visible).coerceAtLeast(0))
        for (i in 0 until visible) {
            val idx = start + i
            val row = rows.getOrNull(idx) ?: break
            val y = box[1] + 2 + i
            if (row.isHeading) {
                canvas.putText(box[0], y, canvas.truncate(row.primary, box[2]), fg = palette.highlightColor(), bold = true)
            } else {
                val selected = idx == panel.cursor
                if (selected) canvas.putText(box[0], y, palette.pointerIcon(), fg = palette.highlightColor(), bold = true)
                val text = listOfNotNull(row.primary, row.secondary).joinToString("  ")
                canvas.putText(box[0] + 2, y, canvas.truncate(text, box[2] - 3), fg = if (selected) palette.highlightColor() else palette.foregroundColor(), bold = selected)
            }
        }
    }

    private fun drawPrompt(canvas: Canvas) {
        val y = canvas.height - 1
        // An open text prompt takes over the footer row and returns before the status text is
        // considered.
        val prompt = overlay as? Overlay.Prompt
        if (prompt != null) {
            canvas.fillRow(y, palette.palette.panelColor())
            // A masked prompt shows one asterisk per typed character, and the cursor follows the
            // shown text's width.
            val shown = if (prompt.masked) "*".repeat(prompt.value.length) else prompt.value
            val text = "${prompt.label} "
            canvas.putText(1, y, text, fg = palette.highlightColor(), bold = true)
            canvas.putText(1 + text.length, y, shown)
            screen.setCursorPosition(TerminalPosition((1 + text.length + canvas.columnWidth(shown)).coerceAtMost(canvas.width - 1), y))
            return
        }
        val status = statusText ?: return
        if (System.currentTimeMillis() > statusUntil) {
            statusText = null
            return
        }
        canvas.fillRow(y, palette.palette.panelColor())
        canvas.putText(1, y, status, fg = palette.highlightColor())
    }

    private fun handleKey(stroke: KeyStroke) {
        // End of input stops the loop, whatever overlay is open.
        if (stroke.keyType == KeyType.EOF) {
            running = false
            return
        }
        // Each overlay receives keys exclusively, and Help closes on any key. The casts are needed
        // because overlay is a mutable property, so Kotlin cannot smart-cast it.
        when (overlay) {
            is Overlay.Help -> overlay = Overlay.Browse
            is Overlay.RatePrompt -> handleRatingKey(stroke)
            is Overlay.SearchPanel -> handleTextInput(stroke, overlay as Overlay.SearchPanel)
            is Overlay.Prompt -> handleFilterKey(stroke, overlay as Overlay.Prompt)
            is Overlay.Pairing -> handleConnectKey(stroke)
            is Overlay.Wizard -> handleSetupKey(stroke)
            is Overlay.Browse -> handleBrowserKey(stroke)
        }
    }

    private fun handleConnectKey(stroke: KeyStroke) {
        // A connect request sets the form flag before calling connect, so checkPairingTimeout
        // opens the wizard once pairing finishes; quit ends the loop.
        val outcome = animator.handleKey(stroke, System.currentTimeMillis())
        when (outcome) {
            WelcomeScreen.ConnectOutcome.NoneOutcome -> Unit
            WelcomeScreen.ConnectOutcome.QuitOutcome -> running = false
            is WelcomeScreen.ConnectOutcome.ConnectRequest -> { signedInThroughForm = true; app.connect(outcome.form) }
        }
    }

    /**
     * Each wizard outcome becomes a SetupWizardActions transform through updateSettings, which
     * also closes the wizard. Open additionally jumps to the requested tab.
     */
    private fun handleSetupKey(stroke: KeyStroke) {
        when (val outcome = setupKeys.handleKey(stroke)) {
            OnboardingFlow.Outcome.None -> Unit
            OnboardingFlow.Outcome.Quit -> running = false
            OnboardingFlow.Outcome.Finished -> updateSettings { s -> SetupWizardActions.markCompleted(s) }
            OnboardingFlow.Outcome.SkipForNow -> updateSettings { s -> SetupWizardActions.markSkippedInLaunch(s, InstallationIdHolder.instanceId) }
            OnboardingFlow.Outcome.StartListening -> {
                // Start listening leaves setup open; the status line says
                // where to finish it.
                updateSettings { s -> SetupWizardActions.markSkippedInLaunch(s, InstallationIdHolder.instanceId) }
                showStatus(
                    "Setup is waiting: scrobbling, playback quality, lyrics and the " +
                        "look. Finish setup is on the Settings tab (,).",
                )
            }
            is OnboardingFlow.Outcome.Open -> {
                updateSettings { s -> SetupWizardActions.runStep(s) }
                openScreen(outcome.screen)
            }
        }
    }

    /** Apply a persisted [SetupWizardKeys] transform and close the overlay. */
    private fun updateSettings(transform: (SetupWizardKeys) -> SetupWizardKeys) {
        // The overlay closes at once; the settings write runs later in a coroutine.
        overlay = Overlay.Browse
        scope.launch {
            app.settingsStore.update { current ->
                with(OnboardingFlow) { current.applySetupWizardKeys(transform(current.toSetupWizardKeys())) }
            }
        }
    }


    private fun handleBrowserKey(ks: KeyStroke) {
        // Checks run in order: side-pane keys, Now Playing, quiz, stats period, then the general
        // bindings. A key consumed earlier returns, and anything not consumed falls through.
        val screen = screenStack.last()
        val page = filteredPage(screen)
        val items = page.rows
        // A screen without a stored cursor acts as if index 0 were selected.
        val cursor = cursors[screen.key] ?: Cursor()

        // Outside the browser view the arrows scroll the view; Enter seeks to the lyric line.
        if (viewMode != PaneTab.BROWSER) {
            // Only when the list does not have focus do the arrows and Enter act on the focused
            // side pane.
            when (ks.keyType) {
                KeyType.ArrowDown -> { scrollView(1); return }
                KeyType.ArrowUp -> { scrollView(-1); return }
                KeyType.PageDown -> { scrollView(visibleRowCount()); return }
                KeyType.PageUp -> { scrollView(-visibleRowCount()); return }
                KeyType.Enter -> { seekToLyric(); return }
                KeyType.Escape -> { viewMode = PaneTab.BROWSER; return }
                else -> {}
            }
            // Ctrl combinations skip these letters. Here x removes the queued track under the
            // cursor, and X asks the player to refresh its queue.
            if (!ks.isCtrlDown) when (ks.character) {
                'j' -> { scrollView(1); return }
                'k' -> { scrollView(-1); return }
                'x' -> { playNextQueued(); return }
                'X' -> { app.player.refreshQueue(); return }
            }
        }

        // Now Playing: arrows walk Up Next.
        if (screen is Destination.NowPlaying) {
            when (ks.keyType) {
                KeyType.ArrowDown -> { scrollUpNext(1); return }
                KeyType.ArrowUp -> { scrollUpNext(-1); return }
                KeyType.PageDown -> { scrollUpNext(visibleRowCount()); return }
                KeyType.PageUp -> { scrollUpNext(-visibleRowCount()); return }
                // Enter seeks when lyrics have focus, and otherwise jumps to the queued track
                // under the cursor.
                KeyType.Enter -> { if (viewMode == PaneTab.LYRICS) seekToLyric() else jumpToNextQueued(); return }
                else -> {}
            }
            if (!ks.isCtrlDown) when (ks.character) {
                'j' -> { scrollUpNext(1); return }
                'k' -> { scrollUpNext(-1); return }
                'x' -> { playNextQueued(); return }
                'X' -> { app.player.refreshQueue(); return }
            }
        }

        // Game-mode keys (results shown in the status line).
        if (screen is Destination.Game) when (ks.keyType) {
            // On the quiz, the arrows and j/k move between year options, clamped to the option
            // list. Other keys fall through to the general bindings.
            KeyType.ArrowDown -> {
                appState.index = (appState.index + 1).coerceAtMost(appState.round?.options?.lastIndex ?: 0)
                return
            }
            KeyType.ArrowUp -> {
                appState.index = (appState.index - 1).coerceAtLeast(0)
                return
            }
            KeyType.Enter -> {
                if (appState.answered()) startRoundFromQueue()
                else appState.submitAnswer()?.let { showStatus(it) }
                return
            }
            else -> when (ks.character) {
                'j' -> { appState.index = (appState.index + 1).coerceAtMost(appState.round?.options?.lastIndex ?: 0); return }
                'k' -> { appState.index = (appState.index - 1).coerceAtLeast(0); return }
                else -> {}
            }
        }

        // Side-stats view keys.
        if (screen is Destination.Listening) {
            // Adding size - 1 avoids a negative modulo, so [ on the first period wraps to the
            // last.
            when (ks.character) {
                '[' -> { sessionStore = TimeRange.entries[(sessionStore.ordinal + TimeRange.entries.size - 1) % TimeRange.entries.size]; return }
                ']' -> { sessionStore = TimeRange.entries[(sessionStore.ordinal + 1) % TimeRange.entries.size]; return }
            }
        }

        when (ks.keyType) {
            KeyType.ArrowDown -> { moveCursor(screen, items, 1); return }
            KeyType.ArrowUp -> { moveCursor(screen, items, -1); return }
            KeyType.PageDown -> { moveCursor(screen, items, visibleRowCount()); return }
            KeyType.PageUp -> { moveCursor(screen, items, -visibleRowCount()); return }
            // isItemPlayable also folds or unfolds a tree node as a side effect. Enter on a node
            // therefore toggles it instead of activating the row.
            KeyType.Enter -> { if (!isItemPlayable(screen, cursor.index)) activate(items.getOrNull(cursor.index)); return }
            KeyType.Escape -> { clearFilterOrBack(screen); return }
            KeyType.Home -> { selectRow(screen, items, 0); return }
            KeyType.End -> { selectRow(screen, items, items.size - 1); return }
            // Either arrow on a tree node only toggles it; elsewhere right opens the row's info
            // and left goes back.
            KeyType.ArrowRight, KeyType.ArrowLeft -> {
                if (!isItemPlayable(screen, cursor.index)) {
                    if (ks.keyType == KeyType.ArrowRight) openInfo(items.getOrNull(cursor.index)) else popScreen()
                }
                return
            }
            KeyType.Tab -> { switchTab(1); return }
            KeyType.ReverseTab -> { switchTab(-1); return }
            KeyType.EOF -> { running = false; return }
            else -> {}
        }

        val ch = ks.character ?: return
        // Ctrl+C quits; every other Ctrl combination is ignored.
        if (ks.isCtrlDown) {
            if (ch == 'c' || ch == 'C') running = false
            return
        }
        // A character that Tab.findByKey maps to a tab opens that tab and returns, so such a
        // character never reaches the bindings below.
        Tab.findByKey(ch)?.let { openScreen(it); return }
        // On a downloaded row, x first tries to delete the download; if nothing is deleted, it
        // removes the row's queue entry instead.
        when (ch) {
            'q' -> running = false
            '?' -> overlay = Overlay.Help
            'j' -> moveCursor(screen, items, 1)
            'k' -> moveCursor(screen, items, -1)
            'g' -> selectRow(screen, items, 0)
            'G' -> selectRow(screen, items, items.size - 1)
            'h' -> popScreen()
            'l' -> openInfo(items.getOrNull(cursor.index))
            ' ' -> app.player.togglePlayback()
            'n' -> app.player.next()
            'p' -> app.player.previous()
            '.', '>' -> seek(10_000)
            ',', '<' -> seek(-10_000)
            '+', '=' -> adjustVolume(0.05f)
            '-', '_' -> adjustVolume(-0.05f)
            's' -> { app.player.cycleShuffleMode()
                val mode = app.player.state.value.shuffleMode
                val label = when (mode) {
                    ShuffleMode.OFF -> "Shuffle off"
                    ShuffleMode.SHUFFLE -> "Shuffle on"
                    ShuffleMode.SMART -> "Smart Shuffle on"
                }
                showStatus(label, MessageLog.EntryKind.PLAYBACK) }
            'r' -> { app.player.cycleRepeat(); showStatus("Repeat " + app.player.state.value.repeatMode.name.lowercase(), MessageLog.EntryKind.PLAYBACK) }
            '*' -> if (app.player.state.value.currentTrack != null) overlay = Overlay.RatePrompt
            'f' -> toggleFavorite(items.getOrNull(cursor.index))
            'd' -> playSelected(items.getOrNull(cursor.index))
            'a' -> enqueueRow(items.getOrNull(cursor.index), false)
            'A' -> enqueueRow(items.getOrNull(cursor.index), true)
            'x' -> if (items.getOrNull(cursor.index)?.downloaded == true && deleteAt(screen, cursor.index)) showStatus("Download removed")
                else removeFromQueue(items.getOrNull(cursor.index))
            'c' -> { app.player.clearQueue(); showStatus("Queue cleared", MessageLog.EntryKind.PLAYBACK) }
            ']' -> switchAlbum(1)
            '[' -> switchAlbum(-1)
            '/' -> overlay = Overlay.SearchPanel("")
            'F' -> overlay = Overlay.Prompt(Overlay.Prompt.PromptKind.FILTER, "filter:", filterText[screen.key].orEmpty())
            'R' -> reload(screen)
            // Side-column widths.
            'H' -> adjustSideColumn(-2)
            'L' -> adjustSideColumn(2)
            'w' -> toggleSidePanes()
            't' -> if (screen is Destination.Screen && screen.screen == Tab.SONGS) {
                // The rows change with the grouping, so the cursor goes back to the top.
                libraryView.toggleGrouped(); selectRow(screen, items, 0)
            }
            'M' -> cycleAutoMixSeed()
            'm' -> handleAutoMixToggle()
            'K' -> cycleLyricsMode()
            'z' -> cycleSleepTimer()
        }
    }

    private fun handleTextInput(ks: KeyStroke, search: Overlay.SearchPanel) {
        val items = searchResults()
        // The results are rebuilt here from the overlay's text, so the cursor indexes the same
        // list the panel draws.
        when (ks.keyType) {
            KeyType.ArrowDown -> overlay = search.copy(cursor = nextSelectable(items, search.cursor, 1))
            KeyType.ArrowUp -> overlay = search.copy(cursor = nextSelectable(items, search.cursor, -1))
            KeyType.Enter -> {
                val item = items.getOrNull(search.cursor)?.takeIf { !it.isHeading } ?: return
                overlay = Overlay.Browse
                openInfo(item)
            }
            KeyType.Escape -> overlay = Overlay.Browse
            KeyType.Backspace -> {
                val text = search.value.dropLast(1)
                // Typing and Backspace reset the cursor to 0, push the trimmed text to the app,
                // and search only when it is not blank. Backspace on empty text keeps it empty.
                overlay = Overlay.SearchPanel(text, 0); app.setSearchText(text.trim()); if (text.trim().length > 0) app.applySearch()
            }
            KeyType.Character -> {
                val ch = ks.character ?: return
                val text = search.value + ch
                overlay = Overlay.SearchPanel(text, 0); app.setSearchText(text.trim()); if (text.trim().length > 0) app.applySearch()
            }
            else -> {}
        }
    }

    /** Move to the next selectable (non-heading) row; returns [from] when an end is reached first. */
    private fun nextSelectable(items: List<TuiRow>, from: Int, delta: Int): Int {
        // An empty list gives 0.
        if (items.isEmpty()) return 0
        var index = from
        // With rows heading, a, heading, b: from 1 going down lands on 3. From 1 going up reaches
        // the heading at 0, which is an end, so it stays at 1.
        repeat(items.size) {
            index = (index + delta).coerceIn(0, items.size - 1)
            if (!items[index].isHeading) return index
            if (index == 0 || index == items.size - 1) return from
        }
        return from
    }

    /** Results for the search overlay's current query. */
    private fun searchResults(): List<TuiRow> {
        val search = overlay as? Overlay.SearchPanel
        val query = search?.value?.trim().orEmpty()
        if (query.isEmpty()) return emptyList()
        // Built with the playing track id and the downloaded track ids, like any other page.
        return libraryView.buildPage(Destination.SearchResults(query), app.player.state.value.currentTrack?.id, app.downloads.records.value.mapTo(HashSet()) { it.trackId }).rows
    }

    /** Key handling for the search and filter prompt. */
    private fun handleFilterKey(ks: KeyStroke, prompt: Overlay.Prompt) {
        // The search and filter prompts share this handler; PromptKind decides what Enter and
        // Escape do.
        when (ks.keyType) {
            KeyType.Enter -> {
                overlay = Overlay.Browse
                when (prompt.kind) {
                    Overlay.Prompt.PromptKind.SEARCH -> runSearch(prompt.value)
                    Overlay.Prompt.PromptKind.FILTER -> setScreenFilter(prompt.value)
                }
            }
            KeyType.Escape -> {
                // Escape on a filter prompt removes the screen's filter as well as closing the
                // prompt.
                if (prompt.kind == Overlay.Prompt.PromptKind.FILTER) filterText.remove(screenStack.last().key)
                overlay = Overlay.Browse
            }
            KeyType.Backspace -> overlay = prompt.copy(value = prompt.value.dropLast(1))
            KeyType.Character -> {
                val ch = ks.character ?: return
                if (ks.isCtrlDown) {
                    if (ch == 'c' || ch == 'C') overlay = Overlay.Browse
                    return
                }
                val next = prompt.copy(value = prompt.value + ch)
                overlay = next
                // A filter applies on each typed character, so the list narrows while typing.
                if (prompt.kind == Overlay.Prompt.PromptKind.FILTER) setScreenFilter(next.value)
            }
            else -> {}
        }
    }

    // ── navigation ──────────────────────────────────────────────────────

    private fun currentTabKind(): Tab = (screenStack.firstOrNull() as? Destination.Screen)?.screen ?: Tab.HOME

    private fun openScreen(screen: Tab) {
        // Resets the stack to just the tab. Albums carry the current sort with them.
        screenStack.clear()
        screenStack.addLast(Destination.Screen(screen, albumCursor))
        switchSection(screen)
    }


    /** Show [tab]'s destination and refresh the data that section depends on. */
    private fun switchSection(tab: Tab) {
        // Albums navigate to the sort's source, and other tabs to their target. A tab without a
        // target does nothing, and its refresh is skipped too.
        val destination = if (tab == Tab.ALBUMS) albumCursor.source else tab.target
        if (destination == null) return
        app.navigate(destination)
        when (tab) {
            Tab.FAVORITES -> app.refreshFavorites()
            // Failures while loading download records are swallowed.
            Tab.DOWNLOADS -> scope.launch { runCatching { app.downloads.loadRecords() } }
            else -> Unit
        }
    }

    private fun pushScreen(dest: Destination) {
        screenStack.addLast(dest)
    }

    /** Open [dest], doing the extra work some screens need when they are entered. */
    private fun handleScreen(dest: Destination) {
        // Stats are loaded before their screen is pushed. The quiz is pushed first, then deals its
        // first round.
        when (dest) {
            is Destination.Listening -> { app.loadListening(); pushScreen(dest) }
            is Destination.Game -> { pushScreen(dest); startRoundFromQueue() }
            else -> pushScreen(dest)
        }
    }

    /**
     * Start a quiz round from every loaded track list and play its track. If no round can be
     * started yet, open Songs and wait until enough tracks are loaded.
     */
    private fun startRoundFromQueue() {
        val library = collectRoundLibrary()
        // A dealt round plays its hidden track as a one-track session.
        if (appState.startRound(library)) {
            awaitingTrackList = false
            appState.round?.let { round -> app.player.startSession(listOf(round.track), 0) }
            return
        }
        // With no round possible, it waits and navigates to Songs, so autoRetry can try again once
        // more tracks are loaded.
        awaitingTrackList = true
        app.navigate(NavDestination.SONGS)
    }

    private fun collectRoundLibrary(): List<Track> = buildList {
        // Every list the app has loaded, concatenated; the same track can appear more than once.
        addAll(app.songs.value)
        addAll(app.searchResults.value?.tracks ?: emptyList())
        addAll(app.favoriteSongs.value)
        addAll(app.playlistTracks.value)
        addAll(app.albumTracks.value)
        addAll(app.queueTracks.value)
    }

    // While waiting for a round, start one as soon as any loaded track has a release year.
    private fun autoRetry() {
        if (!awaitingTrackList) return
        // Leaving the quiz or getting a round ends the wait.
        if (screenStack.last() !is Destination.Game) { awaitingTrackList = false; return }
        if (appState.round != null) { awaitingTrackList = false; return }
        // Retries only once some loaded track has a year above 1900.
        if (collectRoundLibrary().any { (it.year ?: 0) > 1900 }) startRoundFromQueue()
    }

    /** Go back one screen; on the base screen, return to Home. */
    private fun popScreen() {
        // The base screen is never popped; going back there reopens Home.
        if (screenStack.size > 1) {
            screenStack.removeLast()
        } else {
            openScreen(Tab.HOME)
        }
    }

    private fun switchAlbum(delta: Int) {
        if (currentTabKind() != Tab.ALBUMS) return
        // Steps the sort in either direction, rebuilds the stack around it and navigates to its
        // source.
        albumCursor = if (delta > 0) albumCursor.next() else albumCursor.previous()
        screenStack.clear()
        screenStack.addLast(Destination.Screen(Tab.ALBUMS, albumCursor))
        app.navigate(albumCursor.source)
        showStatus(albumCursor.label)
    }

    private fun reload(dest: Destination) {
        // The cached page goes first, so the next frame rebuilds it; the navigate call passes true
        // as its second argument and the library is reloaded too.
        loadStates.evict(dest.key)
        if (dest is Destination.Screen) {
            val destination = if (dest.screen == Tab.ALBUMS) albumCursor.source else dest.screen.target
            destination?.let { app.navigate(it, true); app.reloadLibrary() }
            if (dest.screen == Tab.DOWNLOADS) {
                scope.launch { runCatching { app.downloads.loadRecords() } }
            }
        }
        showStatus("Reloading")
    }

    private fun moveCursor(dest: Destination, rows: List<TuiRow>, delta: Int) {
        val cursor = cursors[dest.key] ?: Cursor()
        // The direction is the sign of delta, so a page jump skips headings the same way a single
        // step would.
        selectRow(dest, rows, cursor.index + delta, delta.coerceIn(-1, 1))
    }

    /**
     * Move [dest]'s cursor to [target], skipping headings in [direction]; if that runs off the list,
     * search the other way from [target].
     */
    private fun selectRow(dest: Destination, rows: List<TuiRow>, target: Int, direction: Int = 1) {
        if (rows.isEmpty()) return
        var index = target.coerceIn(0, rows.size - 1)
        val step = if (direction == 0) 1 else direction
        // With rows heading, a, b, heading: target 3 going down runs past the end, so the search
        // restarts at 3 going up and lands on b at 2.
        while (index in rows.indices && rows[index].isHeading) index += step
        if (index !in rows.indices) {
            index = target.coerceIn(0, rows.size - 1)
            while (index in rows.indices && rows[index].isHeading) index -= step
        }
        if (index !in rows.indices) return
        // The old scroll offset is kept; layoutCursor adjusts it on the next frame.
        cursors[dest.key] = Cursor(index, cursors[dest.key]?.offset ?: 0)
        onCursorMoved(dest, rows, index)
    }

    // Near the end of the albums list, ask for the next page.
    private fun onCursorMoved(dest: Destination, rows: List<TuiRow>, index: Int) {
        if (dest is Destination.Screen && dest.screen == Tab.ALBUMS) {
            // Within 10 rows of the end, more albums are requested: with 100 rows, that is any
            // index from 90 on.
            if (index < rows.size - 10) return
            app.loadMoreAlbums(SortMappings.toSortOrder(albumCursor.source))
            return
        }
    }

    /** Clamp [dest]'s cursor onto a selectable row and scroll so it fits in [visibleRows]. */
    private fun layoutCursor(dest: Destination, list: TuiPage, visibleRows: Int): Cursor {
        val rows = list.rows
        if (rows.isEmpty()) return Cursor()
        val cursor = cursors[dest.key] ?: Cursor()
        var index = cursor.index.coerceIn(0, rows.size - 1)
        // A cursor on a heading moves to the first non-heading row of the whole list, not the
        // nearest one.
        if (rows[index].isHeading) {
            index = rows.indexOfFirst { !it.isHeading }.takeIf { it >= 0 } ?: index
        }
        var offset = cursor.offset
        if (index < offset) offset = index
        // Scrolls just enough to show the cursor: index 30, offset 0 and 20 visible rows give
        // offset 11.
        if (index >= offset + visibleRows) offset = index - visibleRows + 1
        // The offset is clamped so the last page never leaves blank rows when rows run out.
        val clampedOffset = offset.coerceIn(0, (rows.size - visibleRows).coerceAtLeast(0))
        val result = Cursor(index, clampedOffset)
        cursors[dest.key] = result
        return result
    }

    // Terminal rows left for list content.
    private fun visibleRowCount(): Int = (screen.terminalSize.rows - 3 - 6 - 1).coerceAtLeast(1)

    /** Activate [row]: play tracks and stations, open containers, or run the row's action. */
    private fun activate(row: TuiRow?) {
        val action = row?.subject
        if (action == null || action == Action.None) return
        // Tracks start a new play from the chosen index, and queue entries jump within the current
        // queue. Albums and playlists load their tracks first, and other containers push a screen.
        when (action) {
            is Action.OfTrack -> {
                app.playTracks(action.tracks, action.index)
                action.tracks.getOrNull(action.index)?.let { showStatus("Playing ${it.title}", MessageLog.EntryKind.PLAYBACK) }
            }
            is Action.OfQueueEntry -> {
                app.player.playIndex(action.index)
                showStatus("Jumped to ${action.track.title}", MessageLog.EntryKind.PLAYBACK)
            }
            is Action.OfAlbum -> withTracksOf(row) { tracks -> playAlbum(action, tracks) }
            is Action.OfPlaylist -> withTracksOf(row) { tracks -> playPlaylist(action, tracks) }
            is Action.OfStation -> app.player.playRadio(
                RadioPlayback(
                    stationName = action.station.name, stationId = action.station.id,
                    stationCoverArtId = action.station.coverArtId, homePageUrl = action.station.homePageUrl,
                ),
                action.station.streamUrl,
            )
            is Action.OfArtist -> pushScreen(Destination.ArtistDetail(action.artist))
            is Action.OfGenre -> pushScreen(Destination.GenreDetail(action.genre))
            is Action.OfShelf -> pushScreen(Destination.ShelfList(action.shelf))
            is Action.OfView -> handleScreen(action.view)
            is Action.OfTheme -> applyTheme(action.palette)
            is Action.Toggle -> toggleOverlay(action.setting)
            // The setup row calls dismiss on the wizard tracker.
            Action.RunSetup -> SetupWizardTracker.getInstance().dismiss()
            Action.None -> Unit
        }
    }

    /** Delete the song's download at [index] on the Downloads or Songs section (a tree's song rows); true when one was deleted. */
    private fun deleteAt(dest: Destination, index: Int): Boolean {
        if (dest !is Destination.Screen) return false
        return if (dest.screen == Tab.DOWNLOADS) {
            // Only ids with the "track:" prefix are songs; other node ids return false. true means
            // the deletion was started, since it runs in a coroutine.
            libraryView.getDownloadId(index)?.takeIf { it.startsWith("track:") }?.let { scope.launch { app.downloads.deleteDownload(it.removePrefix("track:")) }; true } ?: false
        } else if (dest.screen == Tab.SONGS && libraryView.isGrouped) {
            libraryView.getVisibleId(index)?.takeIf { it.startsWith("track:") }?.let { scope.launch { app.downloads.deleteDownload(it.removePrefix("track:")) }; true } ?: false
        } else {
            false
        }
    }

    /** Open the detail screen for [row]'s subject; rows without one run their action. */
    private fun openInfo(row: TuiRow?) {
        val action = row?.subject
        if (action == null || action == Action.None) return
        when (action) {
            is Action.OfAlbum -> pushScreen(Destination.AlbumDetail(action.album))
            is Action.OfArtist -> pushScreen(Destination.ArtistDetail(action.artist))
            is Action.OfPlaylist -> pushScreen(Destination.PlaylistDetail(action.playlist))
            is Action.OfGenre -> pushScreen(Destination.GenreDetail(action.genre))
            is Action.OfShelf -> pushScreen(Destination.ShelfList(action.shelf))
            is Action.OfView -> handleScreen(action.view)
            is Action.OfTheme -> applyTheme(action.palette)
            is Action.Toggle -> toggleOverlay(action.setting)
            Action.RunSetup -> SetupWizardTracker.getInstance().dismiss()
            is Action.OfTrack -> app.playTracks(action.tracks, action.index)
            is Action.OfQueueEntry -> app.player.playIndex(action.index)
            is Action.OfStation -> activate(row)
            Action.None -> Unit
        }
    }

    /** Queue [row]'s tracks, either right after the current track or at the end. */
    private fun enqueueRow(row: TuiRow?, playNext: Boolean) {
        val action = row?.subject ?: return
        // A track row queues just that track; albums and playlists load theirs first; any other
        // row is ignored.
        when (action) {
            is Action.OfTrack -> addToQueue(listOf(action.tracks[action.index]), playNext)
            is Action.OfAlbum, is Action.OfPlaylist -> withTracksOf(row) { tracks -> addToQueue(tracks, playNext) }
            else -> Unit
        }
    }

    private fun addToQueue(tracks: List<Track>, playNext: Boolean) {
        if (tracks.isEmpty()) return
        // playNext inserts the tracks after the current one, and otherwise they go to the end.
        if (playNext) {
            app.player.playNext(tracks, true)
        } else {
            app.player.enqueue(tracks, true)
        }
        showStatus(if (playNext) "Playing next: ${tracks.size}" else "Added: ${tracks.size}")
    }

    private fun toggleFavorite(row: TuiRow?) {
        val subject = row?.subject ?: return
        // The value is the state before toggling, so true reports removal. Rows of any other kind
        // return without a status message.
        val nowFavorite = when (subject) {
            is Action.OfTrack -> {
                val track = subject.tracks[subject.index]
                val wasLiked = app.isTrackFavorite(track)
                app.toggleTrackFavorite(track)
                wasLiked
            }
            is Action.OfQueueEntry -> {
                val wasLiked = app.isTrackFavorite(subject.track)
                app.toggleTrackFavorite(subject.track)
                wasLiked
            }
            is Action.OfAlbum -> {
                val wasAlbum = app.isAlbumFavorite(subject.album)
                app.toggleAlbumFavorite(subject.album)
                wasAlbum
            }
            is Action.OfArtist -> {
                val wasArtist = app.isArtistFavorite(subject.artist)
                app.toggleArtistFavorite(subject.artist)
                wasArtist
            }
            else -> return
        }
        showStatus(if (nowFavorite) "Removed from Favorites" else "Added to Favorites")
    }

    private fun playSelected(row: TuiRow?) {
        if (row == null) return
        val subject = row.subject ?: return
        // Downloads the row's tracks. Playlists go through downloadPlaylist, which also records
        // their membership.
        when (subject) {
            is Action.OfTrack -> downloadTracks(listOf(subject.tracks[subject.index]))
            is Action.OfQueueEntry -> downloadTracks(listOf(subject.track))
            is Action.OfAlbum -> withTracksOf(row) { downloadTracks(it) }
            is Action.OfPlaylist -> withTracksOf(row) { downloadPlaylist(subject, it) }
            else -> Unit
        }
    }

    private fun downloadTracks(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        val label = if (tracks.size == 1) tracks.first().title else "${tracks.size} songs"
        showStatus("Downloading $label")
        // The status is shown before the download and again after it; a failure is logged as
        // trouble with the same label.
        scope.launch {
            val ok = runCatching { app.downloads.downloadTracks(tracks) }.isSuccess
            if (ok) showStatus("Downloaded $label") else showStatus("Download failed: $label", MessageLog.EntryKind.TROUBLE)
        }
    }

    /** Remove just the highlighted Queue entry. */
    private fun removeFromQueue(row: TuiRow?) {
        // Acts only on queue entry rows, removing by their queue index.
        val entry = row?.subject as? Action.OfQueueEntry ?: return
        app.player.removeQueueItem(entry.index)
    }

    private fun withTracksOf(row: TuiRow, action: (List<Track>) -> Unit) {
        val subject = row.subject
        // Loads in a coroutine, and the action then runs on that coroutine rather than on the loop
        // thread. A failure or missing data becomes an empty list and the "Nothing to play"
        // message, even when the action is a download.
        scope.launch {
            val tracks = runCatching {
                when (subject) {
                    is Action.OfAlbum -> app.loadAlbum(subject.album.id)?.second
                    is Action.OfPlaylist -> app.api()?.fetchPlaylistWithTracks(subject.playlist.id)?.second
                    else -> null
                }.orEmpty()
            }.getOrElse { emptyList() }
            if (tracks.isEmpty()) showStatus("Nothing to play", MessageLog.EntryKind.TROUBLE) else action(tracks)
        }
    }

    private fun seek(deltaMs: Long) {
        val state = app.player.state.value
        // Live streams and unknown durations ignore seeking. Otherwise the target is clamped to
        // 0..duration in milliseconds.
        if (state.isLiveStream || state.durationMs <= 0) return
        app.player.seekTo((app.player.positionMs + deltaMs).coerceIn(0, state.durationMs))
    }

    private fun adjustVolume(delta: Float) {
        // Clamped to 0..1: 0.97 plus 0.05 gives 1.0 and the status "Volume 100".
        val v = (app.player.volume.value + delta).coerceIn(0f, 1f)
        app.player.setVolume(v)
        showStatus("Volume ${(v * 100).toInt()}", MessageLog.EntryKind.PLAYBACK)
    }

    // ── search ───────────────────────────────────────────────────────────

    private fun submitSearch() {
        // A query queued by the app runs only while browsing with no overlay open, and is consumed
        // exactly once.
        if (overlay != Overlay.Browse) return
        val query = app.pendingSearchQuery.value ?: return
        app.clearPendingSearchQuery()
        runSearch(query)
    }

    private fun runSearch(query: String) {
        val q = query.trim()
        // A blank query does nothing: no search runs and no screen is pushed.
        if (q.isEmpty()) return
        app.setSearchQuery(q)
        app.search()
        pushScreen(Destination.SearchResults(q))
    }

    // ── per-screen text filter (`/`) ──────────────────────────────────────

    /** Re-scope [text] to the screen currently on top of the stack. */
    private fun setScreenFilter(text: String) {
        val key = screenStack.last().key
        // A blank filter removes the entry rather than storing empty text.
        if (text.isBlank()) filterText.remove(key) else filterText[key] = text
        // The cursor for that screen resets, because the filtered rows are a different list.
        cursors[key] = Cursor()
    }

    /**
     * Apply the screen's filter to a freshly built page. A row matches on its
     * title or its detail column, header rows left with no row under them are
     * hidden, and the page subtitle notes the match count.
     */
    private fun filteredPage(destination: Destination): TuiPage {
        val playingId = app.player.state.value.currentTrack?.id
        val downloadedIds = app.downloads.records.value.mapTo(HashSet()) { it.trackId }
        val page = libraryView.buildPage(destination, playingId, downloadedIds)
        // Matching is case-insensitive, on the primary and secondary text.
        val needle = filterText[destination.key]?.trim()?.lowercase(Locale.ROOT)
        if (needle.isNullOrEmpty()) return page
        val matched = page.rows.filter { row ->
            row.isHeading ||
                row.primary.lowercase(Locale.ROOT).contains(needle) ||
                row.secondary?.lowercase(Locale.ROOT)?.contains(needle) == true
        }
        // A heading survives only if the next kept row is a real row. Heading, heading, a drops
        // the first heading, and a trailing heading is always dropped.
        val visible = matched.filterIndexed { index, row ->
            !row.isHeading || matched.getOrNull(index + 1)?.isHeading == false
        }
        // The summary counts only non-heading rows, for example "3 of 40".
        return page.copy(
            rows = visible,
            summary = "${visible.count { !it.isHeading }} of ${page.rows.count { !it.isHeading }}",
        )
    }

    // Steps through the tabs of the current layout; landing on lyrics jumps to the current line.
    private fun switchTab(step: Int) {
        val layout = buildLayout()
        // With a single pane there is nothing to cycle, so the key only reports why.
        if (layout.tabs.size <= 1) {
            showStatus("Nothing to tab to on this screen. w opens the side panes.", MessageLog.EntryKind.TROUBLE)
            return
        }
        viewMode = layout.cycleTab(viewMode, step)
        if (viewMode == PaneTab.LYRICS) lyricIndex = currentLyricIndex().coerceAtLeast(0)
    }

    private fun adjustSideColumn(step: Int) {
        if (!shouldShowScreen()) {
            showStatus("The side panes are off on this screen. w turns them on.")
            return
        }
        // The width is set on PaneLayout itself, so the change applies to every screen.
        PaneLayout.sidebarWidth = PaneLayout.sidebarWidth + step
        showStatus("Side column ${PaneLayout.sidebarWidth} columns")
    }


    /** Turns the side panes of the current screen kind off or on; off also returns to the browser view. */
    private fun toggleSidePanes() {
        val kind = currentTabKind()
        val key = "screen:" + kind.name
        // The same default as shouldShowScreen: a tab with no stored flag uses its pinned value.
        val shown = flags[key] ?: kind.pinned
        flags[key] = !shown
        if (shown) {
            viewMode = PaneTab.BROWSER
            showStatus("Side panes off for ${kind.label}")
        } else {
            showStatus("Side panes on for ${kind.label}")
        }
    }

    private fun buildLayout(): PaneLayout {
        val size = screen.terminalSize
        val track = app.player.state.value.currentTrack
        // Key handlers use this only to learn which tabs exist for the current terminal size.
        return PaneLayout.layout(
            width = size.columns,
            areaY = 3,
            areaHeight = size.rows - 3 - 6,
            upNextShown = shouldShowScreen(),
            lyricsShown = keyBindings.hasLyrics(track?.id),
            sidebarExpanded = screenStack.last() is Destination.NowPlaying,
        )
    }

    // ---------------------------------------------------------------- view modes

    private fun identity(k: Theme): Theme = k

    /** The lyric line the playing track is at now. */
    private fun currentLyricIndex(): Int {
        val track = app.player.state.value.currentTrack
        // -1 when there are no lyrics or the first line has not started.
        return keyBindings.lineIndexAt(keyBindings.getLyrics(track?.id), app.player.positionMs)
    }

    private fun scrollUpNext(delta: Int) {
        val pb = app.player.state.value
        // The number of tracks after the current one. Queue 10 with index 3 gives 6, so the cursor
        // is clamped to 0..5.
        val upcoming = (pb.queue.size - pb.index - 1).coerceAtLeast(0)
        if (upcoming == 0) return
        queueCursor = (queueCursor + delta).coerceIn(0, upcoming - 1)
    }

    /** Jump the player to the queued track under the cursor. */
    private fun jumpToNextQueued() {
        val pb = app.player.state.value
        // Index 3 with cursor 2 plays queue index 6; after the jump the cursor goes back to the
        // first upcoming track.
        val absolute = pb.index + 1 + queueCursor
        if (absolute in pb.queue.indices) {
            app.player.playIndex(absolute)
            queueCursor = 0
        }
    }

    private fun scrollView(delta: Int) {
        when (viewMode) {
            PaneTab.BROWSER -> Unit
            PaneTab.UP_NEXT -> scrollUpNext(delta)
            PaneTab.LYRICS -> {
                val lyrics = keyBindings.getLyrics(app.player.state.value.currentTrack?.id)?.lines.orEmpty()
                // The lyric cursor stays within the current track's lines and ignores tracks
                // without lyrics.
                if (lyrics.isNotEmpty()) lyricIndex = (lyricIndex + delta).coerceIn(0, lyrics.lastIndex)
            }
        }
    }

    private fun seekToLyric() = when (viewMode) {
        PaneTab.BROWSER -> Unit
        PaneTab.UP_NEXT -> jumpToNextQueued()
        PaneTab.LYRICS -> {
            val lyrics = keyBindings.getLyrics(app.player.state.value.currentTrack?.id)?.lines.orEmpty()
            // Seeks to the highlighted line's start time; an untimed line reports trouble instead.
            val at = lyrics.getOrNull(lyricIndex)?.startMs
            if (at == null) showStatus("This lyric has no timing to seek to", MessageLog.EntryKind.TROUBLE)
            else app.player.seekTo(at)
        }
    }

    // ---------------------------------------------------------------- theme / settings

    /** Switches to another palette, saves the choice and reports it. */
    private fun applyTheme(choice: TuiPalette) {
        setTheme(palette.withScheme(choice))
        scope.launch { app.settingsStore.update { it.copy(tuiTheme = choice.id) } }
        showStatus("Theme: ${choice.name}")
        // Picking from the theme picker also closes it.
        if (screenStack.last() is Destination.ThemePicker) popScreen()
    }

    /** Flips one info field in the settings and reports the new state. */
    private fun toggleOverlay(choice: InfoField) {
        // The new value comes from the current snapshot before the asynchronous write, and the
        // status reports that value.
        val enabled = when (choice) {
            InfoField.QUALITY_BADGE -> !app.settingsStore.state.value.showQualityBadge
            InfoField.LISTENER_COUNTS -> !app.settingsStore.state.value.showListenerCounts
            InfoField.TRACK_POSITION -> !app.settingsStore.state.value.library.showTrackPosition
        }
        scope.launch {
            app.settingsStore.update {
                when (choice) {
                    InfoField.QUALITY_BADGE -> it.copy(showQualityBadge = enabled)
                    InfoField.LISTENER_COUNTS -> it.copy(showListenerCounts = enabled)
                    InfoField.TRACK_POSITION -> it.copy(
                        library = it.library.copy(showTrackPosition = enabled),
                    )
                }
            }
        }
        showStatus("${choice.label}: ${if (enabled) "on" else "off"}")
    }

    // ---------------------------------------------------------------- up next

    /** Removes the queued track under the cursor. */
    private fun playNextQueued() {
        val pb = app.player.state.value
        // The same index arithmetic as jumpToNextQueued, but the track is removed instead of
        // played.
        val absolute = pb.index + 1 + queueCursor
        if (absolute in pb.queue.indices) app.player.removeQueueItem(absolute)
    }

    /**
     * Clears the filter of [m] first, then switches a side view back to the
     * browser, and only then goes back one screen.
     */
    private fun clearFilterOrBack(m: Destination) {
        val filter = filterText[m.key]
        when {
            !filter.isNullOrEmpty() -> {
                filterText.remove(m.key)
                // Clearing the filter also resets that screen's cursor, because the row list grows
                // back.
                cursors[m.key] = Cursor()
                showStatus("Filter cleared")
            }
            viewMode != PaneTab.BROWSER -> viewMode = PaneTab.BROWSER
            else -> popScreen()
        }
    }

    /**
     * Every status goes into the message log, which feeds both the recent-message rows and the
     * history view. Coroutines call it too.
     */
    internal fun showStatus(
        text: String,
        kind: MessageLog.EntryKind = MessageLog.EntryKind.ORDINARY,
    ) = messageLog.append(text, kind)

    /** Shows [text] on the status line of [host]. */
    private fun showStatusAction(
        host: TuiController,
        text: String,
        kind: MessageLog.EntryKind,
    ) = host.showStatus(text, kind)

    private fun applyThemeAction(host: TuiController, choice: TuiPalette) = host.applyTheme(choice)

    private fun labelOf(host: TuiController, id: String, level: Int): String =
        host.app.coverUrlFor(id, level).orEmpty()

    // ---------------------------------------------------------------- remote

    private fun labelOrNull(host: TuiController, id: String?): String? =
        id?.let { host.app.coverUrlFor(it, 300) }

    private fun stopRunning(host: TuiController) {
        host.running = false
    }

    private fun noop() = Unit

    private fun currentSettings(host: TuiController): DesktopSettings =
        host.app.settingsStore.state.value

    private fun showRemoteReply(host: TuiController, reply: RemoteReply) =
        host.showStatus(
            reply.message,
            if (reply.isOk) MessageLog.EntryKind.PLAYBACK else MessageLog.EntryKind.TROUBLE,
        )

    // ---------------------------------------------------------------- app loop

    private fun readInputLoop(host: TuiController) {
        // The loop rechecks running only between reads, so it ends after the next read returns or
        // fails.
        while (host.running) {
            val key = try {
                host.screen.readInput()
            } catch (e: Throwable) {
                null // a failed read ends the input like a closed terminal
            }
            // A null read also ends the program, as if the terminal had closed.
            if (key == null) {
                host.running = false
                break
            }
            // The queue is unbounded, so put does not wait.
            host.keyQueue.put(key)
        }
    }

    private fun setCursor(host: TuiController, position: TerminalPosition) {
        host.screen.cursorPosition = position
    }

    private fun hideCursor(host: TuiController) {
        host.screen.cursorPosition = null
    }

    /** Paints the cells of [art] row by row, shifted by [offset] and clipped to [width]. */
    private fun drawArt(column: PlayerLayout.Plan, width: Int, canvas: Canvas, art: ArtGrid?, offset: Int) {
        // Rows are drawn from y = 0. With artX 5 and offset -10, the first 5 columns fall left of
        // 0 and are skipped.
        art?.rows?.forEachIndexed { y, row ->
            row.forEachIndexed { col, cell ->
                val x = column.artX + col + offset
                if (x >= 0 && x < width) {
                    canvas.putText(x, y, cell.glyph.toString(), cell.top, cell.bottom ?: palette.backgroundColor())
                }
            }
        }
    }

    /** Draws [text] horizontally centred on row [y], shortened to fit [width]; skipped below the viewport or when empty. */
    private fun drawCentered(
        viewport: Rect, canvas: Canvas, width: Int, y: Int,
        text: String, color: TextColor, bold: Boolean = false,
    ) {
        // Text is shortened to width - 2 and centred on its shortened width.
        if (y < viewport.height && text.isNotEmpty()) {
            val clipped = canvas.truncate(text, width - 2)
            canvas.putText(PlayerLayout.centerOffset(width, canvas.columnWidth(clipped)), y, clipped, color, bold = bold)
        }
    }

    /** The label of [range], upper-cased when it is the selected one. */
    private fun timeRangeLabel(range: TimeRange): CharSequence =
        if (range == sessionStore) range.title.uppercase(Locale.ROOT) else range.title

    // ---- Setup wizard steps ------------------------------------------------

    private fun advanceWizard(state: SetupWizardKeys): SetupWizardKeys =
        SetupWizardActions.runStep(state)

    /**
     * Marks the wizard as skipped for this installation's id.
     */
    private fun registerWizard(state: SetupWizardKeys): SetupWizardKeys =
        SetupWizardActions.markSkippedInLaunch(state, InstallationIdHolder.instanceId)

    /**
     * The same transform with no installation id.
     */
    private fun registerWizardDefault(state: SetupWizardKeys): SetupWizardKeys =
        SetupWizardActions.markSkippedInLaunch(state, null)

    private fun advanceWizardOnSubmit(state: SetupWizardKeys): SetupWizardKeys =
        SetupWizardActions.runStep(state)

    // ---- Playback helpers --------------------------------------------------

    /** Moves focus to the up-next pane when it is shown, then scrolls it to [index]. */
    private fun focusUpNext(index: Int) {
        // Focus moves only when the up-next pane is laid out, but the scroll happens either way.
        if (buildLayout().tabs.contains(PaneTab.UP_NEXT)) {
            viewMode = PaneTab.UP_NEXT
        }
        scrollUpNext(index)
    }

    private fun playAlbum(item: Action, tracks: List<Track>) {
        app.playTracks(tracks)
        // item must be an OfAlbum, or the cast throws ClassCastException.
        showStatus(
            "Playing " + (item as Action.OfAlbum).album.name + ", " + tracks.size + " songs",
            MessageLog.EntryKind.PLAYBACK,
        )
    }

    private fun playPlaylist(item: Action, tracks: List<Track>) {
        app.playTracks(tracks)
        // item must be an OfPlaylist, or the cast throws ClassCastException.
        showStatus(
            "Playing " + (item as Action.OfPlaylist).playlist.name + ", " + tracks.size + " songs",
            MessageLog.EntryKind.PLAYBACK,
        )
    }

    private fun enqueue(queue: Boolean, tracks: List<Track>) {
        // The tracks go through prepareTracks first. The queue flag picks play-next rather than
        // append.
        addToQueue(app.prepareTracks(tracks), queue)
    }

    private fun download(tracks: List<Track>) {
        downloadTracks(tracks)
    }

    /** Records the playlist's track ids before downloading its tracks. */
    private fun downloadPlaylist(item: Action, tracks: List<Track>) {
        // The playlist's track ids are recorded in both stores before the download starts.
        val ids = tracks.map { it.id }
        app.playlistMembershipStore().addToPlaylist((item as Action.OfPlaylist).playlist.id, ids)
        app.offlinePlaylists.addToPlaylist(item.playlist.id, ids)
        downloadTracks(tracks)
    }

    // ---- Time, events and the tree rows ------------------------------------

    /** `m:ss` for a track or album length in seconds; unknown or negative lengths show as 0:00. */
    private fun formatTime(seconds: Int?): String = formatTime((seconds ?: 0) * 1000L)

    /** `m:ss` for a player position or duration in milliseconds; negative times show as 0:00. */
    private fun formatTime(ms: Long): String {
        // Seconds are not folded into hours: 125000 ms gives "2:05", and 3725000 ms gives "62:05".
        val seconds = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * True when the row at [index] is an artist or album node of the Songs or Downloads tree:
     * enter and the arrows fold or unfold it instead of opening it.
     */
    private fun isItemPlayable(screen: Destination, index: Int): Boolean {
        // Despite the name, a true result means the row is a tree node. Each call also toggles
        // that node, so it must be called only when Enter or an arrow should fold or unfold.
        if (screen !is Destination.Screen) return false
        return when (screen.screen) {
            // Song rows of the tree return false here, so they play or open as usual.
            Tab.SONGS -> libraryView.isGrouped &&
                libraryView.getVisibleId(index)?.let { libraryView.toggleSelected(it) } == true
            Tab.DOWNLOADS -> libraryView.getDownloadId(index)?.let { libraryView.toggleExpanded(it) } == true
            else -> false
        }
    }

    /** The title the desktop's media controls show for [track]. */
    private fun mediaTitle(track: Track): String = listOfNotNull(track.title, track.artist).joinToString(" - ")

    /** Wakes the loop so the next frame is drawn at once. */
    private fun requestRedraw() {
        // The dummy stroke wakes run's poll at once, and then passes through handleKey like any
        // other key.
        keyQueue.offer(KeyStroke(KeyType.Unknown))
    }

    /** A message from the view model lands on the status line and in the log. */
    private fun onAppEvent(event: String) = showStatus(event)

    /** The answer to the command given on the command line. */
    private fun onDeepLinkResult(reply: RemoteReply) = showRemoteReply(this, reply)
}
