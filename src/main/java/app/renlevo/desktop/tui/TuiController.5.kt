package app.renlevo.desktop.tui

import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.SetupWizardState
import app.renlevo.desktop.AppController
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.Screen
import kotlinx.coroutines.launch

class TuiController(
    private val app: AppController,
    private val screen: Screen,
) {
    /**
     * Cleared on end of input or a quit outcome from the connect or setup flow.
     */
    private var running = true

    private fun cycleLyricsMode() {
        val current = app.prefs.settings.value.karaoke
        val all = HighlightMode.entries
        // Wraps from the last mode to the first. If the current mode is not among the entries,
        // indexOf is -1 and the first mode is chosen.
        val next = all[(all.indexOf(current) + 1) % all.size]
        // The write is asynchronous; the status line names the new mode before it is persisted.
        scope.launch { app.prefs.setMode(next) }
        showStatus("Lyrics: ${ModeLabels.label(next)}")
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
        if (row.isHeading) {
            // Headings are drawn uppercase and bold.
            canvas.putText(1, y, row.primary.uppercase(), canvas.theme.accent(), bold = true)
            return
        }
        // A row without a track id never counts as playing, even when nothing is playing and
        // playingId is null.
        val playing = row.trackId != null && row.trackId == playingId
        val prefix = when {
            active -> canvas.theme.cursorMark()
            playing -> canvas.theme.playingMark()
            else -> " "
        }
        // Themes that mark selection with a filled band keep the plain text tone.
        val bandTheme = canvas.theme.bandSelection()
        val fg = when {
            active && gold && !bandTheme -> canvas.theme.highlight()
            active && !bandTheme -> canvas.theme.activeText()
            playing && !bandTheme -> canvas.theme.playingTone()
            else -> canvas.theme.text()
        }
        // On band themes the active gold row is drawn over a filled band.
        val banded = active && gold && bandTheme
        if (banded) canvas.fillRow(y, canvas.theme.band(), true)
        // The mark takes the playing tone on a playing row that is not under the cursor, even on
        // band themes where the text keeps the plain tone.
        canvas.putText(1, y, prefix, fg = if (playing && !active) canvas.theme.playingTone() else fg, band = banded)

        var col = 3
        val num = row.leading
        if (num != null) {
            // Numbers shorter than three characters are right-aligned; longer ones are not cut.
            // Example: "7" becomes "  7" and the column moves from 3 to 7.
            val padded = num.padStart(3)
            canvas.putText(col, y, padded, fg = fg, band = banded)
            col += padded.length + 1
        }

        val star = buildString {
            if (row.starred) append("${canvas.theme.favoriteMark()} ")
            if (row.downloaded) append("${canvas.theme.downloadMark()} ")
        }
        val right = star + (row.trailing ?: "")
        // Drops the space left after the last mark when there is no trailing text.
        val rightText = right.trimEnd()
        if (rightText.isNotEmpty()) {
            canvas.putTextRight(y, rightText, canvas.width - 1, fg = fg, band = banded)
        }

        // Reserves the right-hand text plus a two-column gap. Example: width 80 and right text 5
        // wide gives a right edge of 80 - 1 - 7 = 72.
        val rightEdge = canvas.width - 1 - (if (rightText.isEmpty()) 0 else canvas.displayWidth(rightText) + 2)
        // Clamped at zero so truncate never gets a negative width when the right text crowds the
        // row.
        val gapRoom = (rightEdge - col).coerceAtLeast(0)
        val sub = row.secondary
        if (sub.isNullOrBlank()) {
            canvas.putText(col, y, canvas.truncate(row.primary, gapRoom), fg = fg, bold = active, band = banded)
        } else {
            // Primary text takes about two thirds of the free space, the
            // secondary text the rest.
            val primaryW = (gapRoom * 2 / 3).coerceAtLeast(1)
            canvas.putText(col, y, canvas.truncate(row.primary, primaryW), fg = fg, bold = active, band = banded)
            val subCol = col + primaryW + 1
            // With little room the secondary text can start past the edge; it is then skipped
            // rather than given a zero or negative width.
            if (subCol < rightEdge) {
                canvas.putText(subCol, y, canvas.truncate(sub, rightEdge - subCol), fg = fg, band = banded)
            }
        }
    }

    /**
     * Key legend on the bottom row for the current screen, overlay and pane,
     * with the list toggle rendered live ("t flat list").
     */
    private fun drawFooter(canvas: Canvas, pane: PaneLayout) {
        // Assumes the screen stack always holds at least one destination; last() throws on an
        // empty list.
        val top = screenStack.last()
        val y = canvas.height - 1
        if (top is Destination.Game) {
            val hint = when {
                appState.answered -> "enter another round  ·  left back  ·  ? keys"
                else -> "↑↓ pick a year  ·  enter answer  ·  left back  ·  ? keys"
            }
            canvas.putText(1, y, canvas.truncate(hint, canvas.width - 2), fg = palette.muted())
            return
        }
        if (top is Destination.Listening) {
            canvas.putText(
                1, y,
                canvas.truncate("[ ] period  ·  left back  ·  ? keys", canvas.width - 2),
                fg = palette.muted(),
            )
            return
        }
        if (top is Destination.NowPlaying) {
            val hint = when (overlay) {
                is Overlay.RatePrompt -> "rate: 1 to 5 stars  ·  0 clears  ·  esc cancels"
                else -> "↑↓ up next  ·  enter play  ·  tab lyrics  ·  x remove  ·  m automix  ·  z sleep  ·  * rate  ·  ? keys"
            }
            canvas.putText(1, y, canvas.truncate(hint, canvas.width - 2), fg = palette.muted())
            return
        }
        if (top is Destination.ThemePicker) {
            canvas.putText(
                1, y,
                canvas.truncate("↑↓ move  ·  enter wear this theme  ·  esc back  ·  ? keys", canvas.width - 2),
                fg = palette.muted(),
            )
            return
        }
        if (top is Destination.TabScreen && top.screen == Tab.SETTINGS && mode == Pane.BROWSER) {
            canvas.putText(1, y, canvas.truncate("↑↓ move  ·  enter change  ·  ? keys", canvas.width - 2), fg = palette.muted())
            return
        }
        val parts = buildList {
            when (mode) {
                Pane.BROWSER -> {
                    add("↑↓ move")
                    add("enter play")
                    add("→ open")
                    add("a queue")
                    add("f favorite")
                }
                Pane.UP_NEXT -> {
                    add("↑↓ move")
                    add("enter jump here")
                    add("x remove")
                    add("c clear")
                }
                Pane.LYRICS -> {
                    add("↑↓ move")
                    add("enter seek to line")
                    add("K style")
                }
            }
            if (mode == Pane.BROWSER) {
                val top = screenStack.last()
                if (top is Destination.TabScreen && top.screen == Tab.SONGS) {
                    add(if (libraryView.isGrouped) "t flat list" else "t tree")
                }
            }
            // tab is offered only when there is more than one pane to move to.
            if (pane.tabs.size > 1) add("tab ${tabLabel(pane)}")
            add("/ search")
            add("? keys")
        }
        canvas.putText(1, y, canvas.truncate(parts.joinToString("  ·  "), canvas.width - 2), fg = palette.muted())
    }

    /**
     * Where tab would land, named like the pane it opens.
     */
    private fun tabLabel(pane: PaneLayout): String = when (pane.cycleTab(mode, 1)) {
        Pane.BROWSER -> "list"
        Pane.UP_NEXT -> "up next"
        Pane.LYRICS -> "lyrics"
    }

    /**
     * Draws the recent message log above the bottom row and returns how many
     * lines it took.
     */
    private fun drawMessages(canvas: Canvas): Int {
        // Returns 0 when nothing was written recently, so no rows are reserved.
        if (!history.wasRecentlyWritten()) return 0
        val entries = history.getRecent(messageLines)
        // The log ends just above the bottom row. Example: height 24 and 3 entries fill rows 20 to
        // 22.
        val top = canvas.height - 1 - entries.size
        entries.forEachIndexed { i, m ->
            val y = top + i
            val line = canvas.truncate(history.formatEntry(m), canvas.width - 2)
            // Trouble, playback and ordinary entries each get their own tone.
            val fg = when (m.kind) {
                MessageLog.EntryKind.TROUBLE -> palette.highlight()
                MessageLog.EntryKind.PLAYBACK -> palette.playingTone()
                MessageLog.EntryKind.ORDINARY -> palette.muted()
            }
            canvas.putText(1, y, line, fg = fg)
        }
        return entries.size
    }

    private fun drawSearch(canvas: Canvas, panel: Overlay.SearchPanel) {
        val rows = searchResults()
        val box = PanelLayout.drawBox(canvas, "Search", if (rows.isEmpty()) "esc closes" else "enter opens, esc closes")
        val prompt = "/ "
        canvas.putText(box[0], box[1], prompt, fg = canvas.theme.accent(), bold = true)
        canvas.putText(box[0] + prompt.length, box[1], canvas.truncate(panel.value, box[2] - prompt.length))
        // The cursor follows the typed text by display width, not character count, and stays
        // inside the last column.
        screen.setCursorPosition(
            TerminalPosition((box[0] + prompt.length + canvas.displayWidth(panel.value)).coerceAtMost(canvas.width - 1), box[1]),
        )

        // The blank check comes first, so an empty query never shows "Searching...".
        if (panel.value.isBlank()) {
            canvas.putText(box[0], box[1] + 2, "Type to search.", fg = canvas.theme.hint())
            return
        }
        if (app.isSearching.value) {
            canvas.putText(box[0], box[1] + 2, "Searching...", fg = canvas.theme.hint())
            return
        }
        if (rows.isEmpty()) {
            canvas.putText(box[0], box[1] + 2, "Nothing found.", fg = canvas.theme.hint())
            return
        }
        // Keep the cursor row near the middle of the visible window.
        val visible = (box[3] - 2).coerceAtLeast(1)
        // Centers the cursor but clamps to the list ends. Example: 10 visible rows, cursor 25 and
        // 30 rows gives start 20; cursor 3 gives -2, clamped to 0.
        val start = (panel.cursor - visible / 2).coerceIn(0, (rows.size - visible).coerceAtLeast(0))
        for (i in 0 until visible) {
            val idx = start + i
            // Stops early when fewer rows remain than the window can show.
            val row = rows.getOrNull(idx) ?: break
            val y = box[1] + 2 + i
            if (row.isHeading) {
                canvas.putText(box[0], y, canvas.truncate(row.primary, box[2]), fg = canvas.theme.accent(), bold = true)
            } else {
                // Headings never show the cursor mark, even when the cursor index points at them.
                val selected = idx == panel.cursor
                if (selected) canvas.putText(box[0], y, canvas.theme.cursorMark(), fg = canvas.theme.highlight(), bold = true)
                val text = listOfNotNull(row.primary, row.secondary).joinToString("  ")
                canvas.putText(box[0] + 2, y, canvas.truncate(text, box[2] - 3), fg = if (selected) canvas.theme.highlight() else canvas.theme.text(), bold = selected)
            }
        }
    }

    private fun drawPrompt(canvas: Canvas) {
        val y = canvas.height - 1
        val prompt = overlay as? Overlay.Prompt
        if (prompt != null) {
            canvas.fillRow(y, canvas.theme.band())
            // A masked value shows one star per character, so its length stays visible.
            val shown = if (prompt.masked) "*".repeat(prompt.value.length) else prompt.value
            val text = "${prompt.label} "
            canvas.putText(1, y, text, fg = canvas.theme.accent(), bold = true)
            canvas.putText(1 + text.length, y, shown)
            screen.setCursorPosition(TerminalPosition((1 + text.length + canvas.displayWidth(shown)).coerceAtMost(canvas.width - 1), y))
            return
        }
        // An open prompt takes the bottom row, so the status line only shows when there is no
        // prompt.
        val status = statusText ?: return
        // Expiry is checked only while drawing; the text is cleared on the first draw after
        // statusUntil.
        if (System.currentTimeMillis() > statusUntil) {
            statusText = null
            return
        }
        canvas.fillRow(y, canvas.theme.band())
        canvas.putText(1, y, status, fg = canvas.theme.accent())
    }

    private fun handleKey(stroke: KeyStroke) {
        // End of input stops the loop, whatever overlay is open.
        if (stroke.keyType == KeyType.EOF) {
            running = false
            return
        }
        when (overlay) {
            is Overlay.Help -> overlay = Overlay.Browse
            is Overlay.RatePrompt -> handleRatingKey(stroke)
            is Overlay.SearchPanel -> handleTextInput(stroke, overlay as Overlay.SearchPanel)
            is Overlay.Prompt -> handleFilterKey(stroke, overlay as Overlay.Prompt)
            is Overlay.Pairing -> handleConnectKey(stroke)
            is Overlay.Wizard -> handleSetupKey(stroke)
            is Overlay.Browse -> handleMainKey(stroke)
        }
    }

    private fun handleConnectKey(stroke: KeyStroke) {
        val outcome = animator.handleKey(stroke, System.currentTimeMillis())
        when (outcome) {
            WelcomeScreen.ConnectOutcome.NoneOutcome -> Unit
            WelcomeScreen.ConnectOutcome.QuitOutcome -> running = false
            is WelcomeScreen.ConnectOutcome.ConnectRequest -> app.connect(outcome.form)
        }
    }

    private fun handleSetupKey(stroke: KeyStroke) {
        when (val outcome = setupKeys.handleKey(stroke)) {
            OnboardingFlow.Outcome.None -> Unit
            OnboardingFlow.Outcome.Quit -> running = false
            OnboardingFlow.Outcome.Finished -> updateSettings { s -> s.acceptRecommendations() }
            OnboardingFlow.Outcome.SkipForNow -> updateSettings { s -> s.postpone() }
            OnboardingFlow.Outcome.StartListening -> {
                // Start listening leaves setup open; the status line says
                // where to finish it.
                updateSettings { s -> s.postpone() }
                showStatus(
                    "Setup is waiting: scrobbling, playback quality, lyrics and the " +
                        "look. Finish setup is on the Settings tab (,).",
                )
            }
            is OnboardingFlow.Outcome.Open -> {
                // Opening a screen from setup records the verify step before leaving setup.
                updateSettings { s -> s.verify() }
                openScreen(outcome.screen)
            }
        }
    }

    /** Apply a persisted [SetupWizardState] transform and close the overlay. */
    private fun updateSettings(transform: (SetupWizardState) -> SetupWizardState) {
        // The overlay closes at once; the settings write finishes later in the coroutine.
        overlay = Overlay.Browse
        scope.launch {
            app.prefs.update { current ->
                OnboardingFlow.withWizardState(current, transform(OnboardingFlow.wizardState(current)))
            }
        }
    }

}
