package app.renlevo.desktop.tui

import app.renlevo.android.model.RemoteReply
import app.renlevo.desktop.AppController
import app.renlevo.desktop.data.DesktopSettings

import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.screen.Screen
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Terminal UI: layout, view modes, settings toggles and the input reader. */
class TuiController(
    private val app: AppController,
    private val screen: Screen,
    private val scope: CoroutineScope,
) {
    private lateinit var palette: TuiColors
    private var graphics = screen.newTextGraphics()
    private val sidePaneOverrides = HashMap<String, Boolean>()

    /** Turns the side panes of the current screen kind off or on; off also returns to the browser view. */
    private fun toggleSidePanes() {
        val kind = currentScreenKind()
        // Overrides are stored per screen kind, so every screen of the same kind shares one
        // setting.
        val key = "screen:" + kind.name
        // With no stored override, the screen kind's own default counts as the current state, so
        // the first toggle always flips that default.
        val shown = sidePaneOverrides[key] ?: kind.showsSidePanes
        sidePaneOverrides[key] = !shown
        // This tests the state before the flip, so this branch runs when the panes are being
        // turned off.
        if (shown) {
            viewMode = Tab.BROWSER
            showStatus("Side panes off for ${kind.title}")
        } else {
            showStatus("Side panes on for ${kind.title}")
        }
    }

    private fun buildLayout(): PaneLayout {
        val size = screen.terminalSize
        val track = app.player.state.value.currentTrack
        return PaneLayout.layout(
            width = size.columns,
            topRows = 3,
            mainRows = size.rows - 3 - 6,
            canShowSidePanes = shouldShowScreen(),
            hasLyrics = keyBindings.hasLyrics(track?.id),
            lyricsFullScreen = screenStack.last() is Destination.NowPlaying,
        )
    }

    // ---------------------------------------------------------------- view modes

    private var viewMode = Tab.BROWSER
    private fun identity(k: TuiColors): TuiColors = k
    private var queueCursor = 0
    private var lyricIndex = 0

    /** The lyric line the playing track is at now. */
    private fun currentLyricIndex(): Int {
        val track = app.player.state.value.currentTrack
        return keyBindings.lineIndexAt(keyBindings.getLyrics(track?.id), app.player.position)
    }

    private fun scrollUpNext(delta: Int) {
        val pb = app.player.state.value
        // Counts the tracks after the playing one. For example, a queue of 10 at index 7 has 2
        // upcoming, so the cursor stays within 0..1.
        val upcoming = (pb.queue.size - pb.index - 1).coerceAtLeast(0)
        if (upcoming == 0) return
        // The cursor is an offset from the track after the playing one, not an absolute queue
        // index.
        queueCursor = (queueCursor + delta).coerceIn(0, upcoming - 1)
    }

    /** Jump the player to the queued track under the cursor. */
    private fun jumpToNextQueued() {
        val pb = app.player.state.value
        // Converts the relative cursor back to a queue index. Index 7 with cursor 1 gives 9.
        val absolute = pb.index + 1 + queueCursor
        if (absolute in pb.queue.indices) {
            app.player.playIndex(absolute)
            // After the jump the upcoming tracks are counted from the new position, so the old
            // offset no longer points at anything meaningful.
            queueCursor = 0
        }
    }

    private fun scrollView(delta: Int) {
        when (viewMode) {
            Tab.BROWSER -> Unit
            Tab.UP_NEXT -> scrollUpNext(delta)
            Tab.LYRICS -> {
                val lyrics = keyBindings.getLyrics(app.player.state.value.currentTrack?.id)?.lines.orEmpty()
                // The emptiness check is needed because coerceIn(0, -1) would throw on an empty
                // range.
                if (lyrics.isNotEmpty()) lyricIndex = (lyricIndex + delta).coerceIn(0, lyrics.lastIndex)
            }
        }
    }

    private fun seekToLyric() = when (viewMode) {
        Tab.BROWSER -> Unit
        Tab.UP_NEXT -> jumpToNextQueued()
        Tab.LYRICS -> {
            val lyrics = keyBindings.getLyrics(app.player.state.value.currentTrack?.id)?.lines.orEmpty()
            // A lyric line without a start time and a cursor past the end both give null here.
            val at = lyrics.getOrNull(lyricIndex)?.startMs
            if (at == null) showStatus("This lyric has no timing to seek to", MessageLog.EntryKind.TROUBLE)
            else app.player.seekTo(at)
        }
    }

    // ---------------------------------------------------------------- theme / settings

    /** Switches to another palette, saves the choice and reports it. */
    private fun applyTheme(choice: TuiPalette) {
        applyColors(palette.withPalette(choice))
        // The setting is saved in the background, and the status and redraw below do not wait for
        // it.
        scope.launch { app.settings.update { it.copy(themeId = choice.id) } }
        showStatus("Theme: ${choice.name}")
        if (screenStack.last() is Destination.ThemePicker) refreshScreen()
    }

    /** Flips one info field in the settings and reports the new state. */
    private fun toggleOverlay(choice: InfoField) {
        // The new value is worked out once, so the value saved and the status message always
        // agree.
        val enabled = when (choice) {
            InfoField.QUALITY_BADGE -> !app.settings.state.value.showQualityBadge
            InfoField.LISTENER_COUNTS -> !app.settings.state.value.showListenerCounts
            InfoField.TRACK_POSITION -> !app.settings.state.value.library.showTrackPosition
        }
        scope.launch {
            app.settings.update {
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
        val absolute = pb.index + 1 + queueCursor
        if (absolute in pb.queue.indices) app.player.removeQueueItem(absolute)
    }

    /**
     * Clears the filter of [m] first, then switches a side view back to the
     * browser, and only then calls [refreshScreen].
     */
    private fun clearFilterOrBack(m: Destination) {
        val filter = filterText[m.key]
        when {
            !filter.isNullOrEmpty() -> {
                filterText.remove(m.key)
                // The cursor is reset together with the filter, because positions in the filtered
                // list do not carry over.
                cursors[m.key] = Cursor()
                showStatus("Filter cleared")
            }
            viewMode != Tab.BROWSER -> viewMode = Tab.BROWSER
            else -> refreshScreen()
        }
    }

    private fun showStatus(
        text: String,
        kind: MessageLog.EntryKind = MessageLog.EntryKind.ORDINARY,
    ) = history.record(text, kind)

    /** Shows [text] on the status line of [host]. */
    private fun showStatusAction(
        host: TuiController,
        text: String,
        kind: MessageLog.EntryKind,
    ) = host.showStatus(text, kind)

    private fun applyThemeAction(host: TuiController, choice: TuiPalette) = host.applyTheme(choice)

    private fun labelOf(host: TuiController, id: String, level: Int): String =
        host.app.artLabel(id, level)

    // ---------------------------------------------------------------- remote

    private fun labelOrNull(host: TuiController, id: String?): String? =
        id?.let { host.app.artLabel(it, 300) }

    private fun stopRunning(host: TuiController) {
        host.running = false
    }

    private fun noop() = Unit

    private fun currentSettings(host: TuiController): DesktopSettings =
        host.app.settings.state.value

    private fun showRemoteReply(host: TuiController, reply: RemoteReply) =
        host.showStatus(
            reply.message,
            if (reply.isOk) MessageLog.EntryKind.PLAYBACK else MessageLog.EntryKind.TROUBLE,
        )

    // ---------------------------------------------------------------- app loop

    private fun readInputLoop(host: TuiController) {
        while (host.running) {
            val key = try {
                host.screen.readInput()
            } catch (e: Throwable) {
                // A failed read ends input in the same way as a closed terminal.
                null // a failed read ends the input like a closed terminal
            }
            if (key == null) {
                host.running = false
                break
            }
            // Keys are only queued here. Handling them is left to whatever reads keyQueue.
            host.keyQueue.put(key)
        }
    }

    private fun setCursor(host: TuiController, position: TerminalPosition) {
        host.screen.cursorPosition = position
    }

    private fun hideCursor(host: TuiController) {
        // A null cursor position makes Lanterna hide the cursor.
        host.screen.cursorPosition = null
    }
}
