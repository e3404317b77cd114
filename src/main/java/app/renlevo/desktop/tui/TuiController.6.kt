package app.renlevo.desktop.tui

import app.renlevo.android.model.ShuffleMode
import app.renlevo.desktop.AppController
import app.renlevo.desktop.scenes.TimeRange
import app.renlevo.desktop.tui.EntryKind
import com.googlecode.lanterna.graphics.TextGraphics
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType

class TuiController(
    private val app: AppController,
    private val library: LibraryBrowser,
    private val guessYearGame: GuessYearGame?,
) {
    private var viewMode = ViewMode.BROWSER
    private val prefs = HashMap<String, Boolean>()
    private val appState = GameState()
    private var sessionRange = TimeRange.entries.first()
    private var graphics: TextGraphics? = null
    private val screenStack = ArrayDeque<Destination>()
    private val cursors = HashMap<String, Cursor>()
    private val filterText = HashMap<String, String>()
    private var overlay: Overlay = Overlay.Browse
    private var sleepTimerEndsAt: SleepTimer? = null
    private var running = false

    private fun handleBrowserKey(ks: KeyStroke) {
        // The stack must hold at least one destination; last() throws on an empty deque.
        val screen = screenStack.last()
        val page = filterListing(screen)
        val items = page.rows
        // A screen with no stored cursor reads as a default Cursor, which is not saved back here.
        val cursor = cursors[screen.key()] ?: Cursor()

        // Outside the browser view the arrows scroll the view; Enter seeks to the lyric line.
        if (viewMode != ViewMode.BROWSER) {
            when (ks.keyType) {
                KeyType.ArrowDown -> { scrollView(1); return }
                KeyType.ArrowUp -> { scrollView(-1); return }
                KeyType.PageDown -> { scrollView(visibleRows()); return }
                KeyType.PageUp -> { scrollView(-visibleRows()); return }
                KeyType.Enter -> { seekToLyric(); return }
                KeyType.Escape -> { viewMode = ViewMode.BROWSER; return }
                else -> {}
            }
            // Unmatched keys are not consumed here and fall through to the handlers below. Ctrl
            // chords skip these letter bindings.
            if (!ks.isCtrlDown) when (ks.character) {
                'j' -> { scrollView(1); return }
                'k' -> { scrollView(-1); return }
                'x' -> { playNextQueued(); return }
                'X' -> { app.player.refreshQueue(); return }
            }
        }

        // Now Playing: arrows flip albums.
        if (screen is Destination.NowPlaying) {
            when (ks.keyType) {
                KeyType.ArrowDown -> { switchAlbum(1); return }
                KeyType.ArrowUp -> { switchAlbum(-1); return }
                KeyType.PageDown -> { switchAlbum(visibleRows()); return }
                KeyType.PageUp -> { switchAlbum(-visibleRows()); return }
                KeyType.Enter -> { if (viewMode == ViewMode.LYRICS) seekToLyric() else jumpToNextQueued(); return }
                else -> {}
            }
            if (!ks.isCtrlDown) when (ks.character) {
                'j' -> { switchAlbum(1); return }
                'k' -> { switchAlbum(-1); return }
                'x' -> { playNextQueued(); return }
                'X' -> { app.player.refreshQueue(); return }
            }
        }

        // Game-mode keys (results shown in the status line).
        if (screen is Destination.Game) when (ks.keyType) {
            KeyType.ArrowDown -> {
                // Clamped to the last option; with no round or no options the index stays at 0.
                appState.index = (appState.index + 1).coerceAtMost(appState.round?.options?.lastIndex ?: 0)
                return
            }
            KeyType.ArrowUp -> {
                appState.index = (appState.index - 1).coerceAtLeast(0)
                return
            }
            KeyType.Enter -> {
                // Once answered, Enter moves on; before that it submits and shows the result if
                // one is returned.
                if (appState.isAnswered) playFromQueue()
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
            when (ks.character) {
                '[' -> { sessionRange = TimeRange.entries[(sessionRange.ordinal + TimeRange.entries.size - 1) % TimeRange.entries.size]; return }
                ']' -> { sessionRange = TimeRange.entries[(sessionRange.ordinal + 1) % TimeRange.entries.size]; return }
            }
        }

        when (ks.keyType) {
            KeyType.ArrowDown -> { scrollBy(screen, items, 1); return }
            KeyType.ArrowUp -> { scrollBy(screen, items, -1); return }
            KeyType.PageDown -> { scrollBy(screen, items, visibleRows()); return }
            KeyType.PageUp -> { scrollBy(screen, items, -visibleRows()); return }
            KeyType.Enter -> { if (!isItemPlayable(screen, cursor.selected)) activateItem(items.getOrNull(cursor.selected)); return }
            KeyType.Escape -> { clearFilterOrBack(screen); return }
            KeyType.Home -> { setSelection(screen, items, 0); return }
            KeyType.End -> { setSelection(screen, items, items.size - 1); return }
            KeyType.ArrowRight, KeyType.ArrowLeft -> {
                if (!isItemPlayable(screen, cursor.selected)) {
                    if (ks.keyType == KeyType.ArrowRight) activateSecondary(items.getOrNull(cursor.selected)) else goBack()
                }
                return
            }
            KeyType.Tab -> { switchTab(1); return }
            KeyType.ReverseTab -> { switchTab(-1); return }
            KeyType.EOF -> { running = false; return }
            else -> {}
        }

        // Keys without a character, such as unhandled function keys, end handling here.
        val ch = ks.character ?: return
        // Only Ctrl+C acts; other Ctrl chords are dropped so they never trigger the plain letter
        // bindings.
        if (ks.isCtrlDown) {
            if (ch == 'c' || ch == 'C') running = false
            return
        }
        // Tab shortcuts are checked first, so a letter claimed by a tab shadows its binding in the
        // list below.
        Tab.byKey(ch)?.let { openScreen(it); return }
        when (ch) {
            'q' -> running = false
            '?' -> overlay = Overlay.Help
            'j' -> scrollBy(screen, items, 1)
            'k' -> scrollBy(screen, items, -1)
            'g' -> setSelection(screen, items, 0)
            'G' -> setSelection(screen, items, items.size - 1)
            'h' -> goBack()
            'l' -> activateSecondary(items.getOrNull(cursor.selected))
            ' ' -> app.player.togglePlayback()
            'n' -> app.player.next()
            'p' -> app.player.skipBack()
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
                showStatus(label, EntryKind.PLAYBACK) }
            'r' -> { app.player.cycleRepeat(); showStatus("Repeat " + app.player.state.value.repeatMode.name.lowercase(), EntryKind.PLAYBACK) }
            '*' -> if (app.player.state.value.currentTrack != null) overlay = Overlay.RatePrompt
            'f' -> toggleFavorite(items.getOrNull(cursor.selected))
            'd' -> playSelected(items.getOrNull(cursor.selected))
            'a' -> queueItem(items.getOrNull(cursor.selected), false)
            'A' -> queueItem(items.getOrNull(cursor.selected), true)
            'x' -> removeFromQueue(items.getOrNull(cursor.selected))
            'c' -> { app.player.clearQueue(); showStatus("Queue cleared", EntryKind.PLAYBACK) }
            ']' -> stepSibling(1)
            '[' -> stepSibling(-1)
            '/' -> overlay = Overlay.SearchPanel("")
            'F' -> overlay = Overlay.Prompt(Overlay.Prompt.PromptKind.FILTER, "filter:", filterText[screen.key()].orEmpty())
            'R' -> enterScreen(screen)
            // Side-column widths.
            'H' -> adjustSideColumn(-2)
            'L' -> adjustSideColumn(2)
            'w' -> toggleSidePanes()
            't' -> if (screen is Destination.Screen && screen.screen == Tab.SONGS) {
                // Regrouping changes the row layout, so the selection resets to the top.
                library.toggleGrouped(); setSelection(screen, items, 0)
            }
            'M' -> cycleAutoMixSeed()
            'm' -> toggleAutoMix()
            'K' -> cycleLyricsMode()
            'z' -> cycleSleepTimer()
        }
    }

    private fun handleTextInput(ks: KeyStroke, search: Overlay.SearchPanel) {
        val items = searchResults()
        when (ks.keyType) {
            KeyType.ArrowDown -> overlay = search.copy(cursor = nextSelectable(items, search.cursor, 1))
            KeyType.ArrowUp -> overlay = search.copy(cursor = nextSelectable(items, search.cursor, -1))
            KeyType.Enter -> {
                // Headings cannot be opened, and Enter does nothing when there are no results.
                val item = items.getOrNull(search.cursor)?.takeIf { !it.isHeading } ?: return
                overlay = Overlay.Browse
                activateSecondary(item)
            }
            KeyType.Escape -> overlay = Overlay.Browse
            KeyType.Backspace -> {
                val text = search.value.dropLast(1)
                // The cursor resets to 0 because the result list changes. The search runs only
                // when the trimmed text is non-blank.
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
        // An empty list yields 0, so callers always get an index even with no rows.
        if (items.isEmpty()) return 0
        var index = from
        repeat(items.size) {
            // The step is clamped to the list bounds. With rows [heading, a, heading] and from=1,
            // delta=1, index 2 is a heading at the last row, so 1 is returned.
            index = (index + delta).coerceIn(0, items.size - 1)
            if (!items[index].isHeading) return index
            // Hitting either end on a heading stops the search and keeps the old cursor instead of
            // landing on a heading.
            if (index == 0 || index == items.size - 1) return from
        }
        return from
    }

    /** Results for the search overlay's current query. */
    private fun searchResults(): List<TuiRow> {
        val search = overlay as? Overlay.SearchPanel
        // A blank or missing query returns no rows without building a page.
        val query = search?.value?.trim().orEmpty()
        if (query.isEmpty()) return emptyList()
        // Downloaded track ids go into a set so the page can test membership per row.
        return library.buildPage(Destination.SearchResults(query), app.player.state.value.currentTrack?.id, app.downloads.state.value.mapTo(HashSet()) { it.trackId }).rows
    }

    /** Key handling for the search and filter prompt. */
    private fun handleFilterKey(ks: KeyStroke, prompt: Overlay.Prompt) {
        when (ks.keyType) {
            KeyType.Enter -> {
                overlay = Overlay.Browse
                when (prompt.kind) {
                    Overlay.Prompt.PromptKind.SEARCH -> runSearch(prompt.value)
                    Overlay.Prompt.PromptKind.FILTER -> setScreenFilter(prompt.value)
                }
            }
            KeyType.Escape -> {
                // Escape from a filter prompt discards that screen's filter. Escape from a search
                // prompt only closes it.
                if (prompt.kind == Overlay.Prompt.PromptKind.FILTER) filterText.remove(screenStack.last().key())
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
                // Filters apply on every keystroke; searches run only on Enter.
                if (prompt.kind == Overlay.Prompt.PromptKind.FILTER) setScreenFilter(next.value)
            }
            else -> {}
        }
    }

    // ── navigation ──────────────────────────────────────────────────────

    private fun currentTabKind(): Tab = (screenStack.firstOrNull() as? Destination.Screen)?.screen ?: Tab.HOME

    private fun openScreen(screen: Tab) {
        // Opening a tab replaces the whole stack, so going back never returns to the previous
        // tab's screens.
        screenStack.clear()
        screenStack.addLast(Destination.Screen(screen, sleepTimerEndsAt))
        switchSection(screen)
    }

}
