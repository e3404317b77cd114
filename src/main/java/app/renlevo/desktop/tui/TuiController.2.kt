package app.renlevo.desktop.tui

import app.renlevo.desktop.AppController
import app.renlevo.desktop.scenes.QualityBadgeInfo
import com.googlecode.lanterna.graphics.TextGraphics

class TuiController(
    private val app: AppController,
    private var palette: Theme = Theme.Dark,
    private val maxFps: Int = 30,
) {

    private lateinit var graphics: TextGraphics
    private val artwork = ArtworkCache { refresh() }
    private val lyricsCache = LyricsCache()
    private val trackInfo = TrackInfoCache()
    private val messages = MessageLog(clock)
    private val launch: Transition.Slide
    private val messageHeight: Int

    // Navigation state.
    private var view: TopView = TopView.BROWSER
    private val screens = ArrayDeque<Destination>()
    private val filters = hashMapOf<String, String>() // active filter per screen key, if any
    private var queueCursor = 0

    // Per-tab overrides of whether the screen pane is shown, keyed "screen:<tab>".
    private val screenExpanded = hashMapOf<String, Boolean>()

    /**
     * Each frame asks the launch slide which row it has reached. A value of zero or less means
     * nothing is on screen yet, so the slide restarts with this method as its callback.
     */
    private fun animate(g: DrawSurface) {
        val y = System.currentTimeMillis()
        val last = launch.advance(y, g.height)
        if (last <= 0) {
            launch.start(g, g.height, 0, y, ::animate); return
        }
        drawScreen(g)
        // Once the slide has covered the full height, the frame already drawn is final.
        if (last >= g.height) return
        // The rows the animation has not reached yet get their own surface and offset.
        val rect = Rect2(0, last, g.width, g.height - last)
        // The negative offset shifts the screen up by the rows already revealed, so the lower
        // surface continues the same image.
        launch.start(createSubGraphics(graphics, rect, palette), g.height, -last, y, ::drawScreen)
    }

    private fun drawScreen(g: DrawSurface) {
        val state = app.player.state.value

        val screen = screens.last()
        val data = filterListing(screen)
        ScreenRenderer.drawMenu(g, currentTabKind())
        val filter = filters[screen.key]
        val title = if (filter.isNullOrEmpty()) screen.title else "${screen.title}  filter: $filter"
        val menuRows = 2
        val messageRows = (if (messages.isOpen()) messages.recent(messageHeight).size else 0)
        val nowPlaying = screen is Destination.NowPlaying
        val headerRows = if (nowPlaying) 1 else 6
        // Example: height 40 on a non-now-playing screen with 3 message rows gives 40 - 2 - 6 - 3
        // = 29 body rows.
        val bodyHeight = g.height - menuRows - headerRows - messageRows

        val layout = PaneLayout.compute(
            width = g.width,
            top = menuRows,
            height = bodyHeight,
            screenPinned = shouldShowScreen(),
            hasLyrics = lyricsCache.hasLyrics(state.currentTrack?.id),
            nowPlaying = nowPlaying,
        )
        // The chosen tab may not exist in this layout, so fall back to the browser rather than
        // keep a tab with no pane.
        if (view !in layout.tabs) view = TopView.BROWSER

        drawListScreen(
            g, layout.browser, screen, data, state.currentTrack?.id,
            title = if (data.loading) "$title  (loading)" else title,
            summary = data.summary,
            focused = layout.upNext != null,
        )
        layout.upNext?.let { renderUpNext(g, it) }
        layout.lyrics?.let { renderLyrics(g, it, state.currentTrack?.id) }

        if (!nowPlaying) {
            val art = state.currentTrack?.coverArtId?.let { artwork.requestArt(it, 6, 3, palette) }
            ScreenRenderer.drawPlayerBar(g, app, art, messageRows)
        }
        drawMessages(g)
        drawTabs(g, layout)
        drawPrompt(g)
    }

    private fun shouldShowScreen(): Boolean {
        val top = currentTabKind()
        val key = if (screens.last() is Destination.Screen) "screen:${top.name}" else "screen:${top.name}"
        // A stored per-tab choice wins; without one, the tab kind's default decides.
        return screenExpanded[key] ?: top.requireScreenEnabled
    }

    private fun drawListScreen(
        g: DrawSurface, area: Rect2, screen: Destination, data: TuiPage,
        currentId: String?, title: String, summary: String?, focused: Boolean,
    ) {
        val wide = view == TopView.BROWSER
        val inner = g.drawBox(area.x, area.y, area.width, area.height, title, summary, wide)

        // The box returns its inner bounds as x, y, width, height, and these replace the outer
        // area for everything below.
        val area = Rect2(inner[0], inner[1], inner[2], inner[3])
        val surface = createSubGraphics(graphics, area, palette)
        var top = 0

        val cardRows = drawMediaCard(surface, top, screen)
        top += cardRows
        // The rows left for list entries exclude whatever the media card took.
        val visible = area.height - cardRows
        val viewport = computeViewport(screen, data, visible)

        // These screens draw their own content below the card and never use the list rows.
        when (screen) {
            is Destination.Stats -> {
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

        if (data.rows.isEmpty()) {
            surface.putText(
                1, top + 1, data.message ?: if (data.loading) "Loading" else "Nothing here.",
            )
            return
        }
        for (row in 0 until visible) {
            val index = viewport.offset + row
            // The viewport may reach past the last row, so drawing stops at the end of the data.
            if (index >= data.rows.size) break
            drawListRow(surface, top + row, data.rows[index], index == viewport.index, currentId, wide)
        }
    }

    private fun drawNowPlaying(surface: DrawSurface, area: Rect2, full: Boolean) {
        val state = app.player.state.value
        val track = state.currentTrack
        if (track == null) {
            surface.putText(1, 1, "Nothing playing.", palette.text)
            surface.putText(1, 3, "Press enter on anything in the library.", palette.dimText)
            return
        }
        // With the up-next pane shown beside it, only the compact track panel is drawn here.
        if (full) {
            drawTrackPanel(surface, area, track)
            return
        }
        // Example: area height 30 gives 24, capped to 22 rows. The art is then 44 columns, or
        // width / 2 if that is smaller.
        val rows = (area.height - 6).coerceIn(6, 22)
        val columns = (rows * 2).coerceAtMost(area.width / 2)
        val art = track.coverArtId?.let { artwork.requestArt(it, columns, rows, palette) }
        art?.rows?.forEachIndexed { y, row ->
            row.forEachIndexed { x, block ->
                surface.putText(1 + x, y, block.glyph.toString(), block.top, block.bottom ?: palette.background)
            }
        }
        // Text starts two columns past the art, or near the left edge when there is no art.
        val left = 1 + (art?.columnCount ?: 0) + 2
        // Keep a gutter from the panel's right edge.
        val info = (area.width - left - 1).coerceAtLeast(10)

        surface.putText(left, 0, surface.truncate(track.title, info), palette.title, bold = true)
        track.artist?.let {
            surface.putText(left, 1, surface.truncate(it, info), palette.text)
        }
        track.album?.let {
            surface.putText(left, 2, surface.truncate(it, info), palette.dimText)
        }
        val badge = if (app.settings.state.value.showQualityBadge) {
            // A subtitle from the app takes precedence over the quality badge label.
            app.subtitleFor(track) ?: QualityBadgeInfo.forTrack(
                track, app.settings.state.value.qualityBadgeSettings,
            )?.label
        } else null
        val meta = listOfNotNull(track.year?.toString(), badge).joinToString("  ·  ")
        surface.putText(left, 3, surface.truncate(meta, info), palette.dimText)

        var row = 5
        // A negative index means nothing in the queue has played, so the whole queue counts as
        // upcoming.
        val upcoming = if (state.index >= 0) state.queue.drop(state.index + 1) else state.queue
        if (!full && row < area.height - 2) {
            surface.putText(left, row, "UP NEXT", palette.heading, bold = true)
            surface.putTextRight(row, upcoming.size.toString(), area.width - 1, palette.dimText)
            row++

            state.playlistMixInUpNext?.let { mix ->
                surface.putText(left, row, surface.truncate(mixLabel(mix), info), palette.dimText)
                row++
            }
            if (upcoming.isNotEmpty()) {
                // At most four queued tracks, centred on the cursor.
                val window = (area.height - row - 8).coerceAtLeast(0).coerceAtMost(4)
                // The queue may have shrunk since the last draw, so the cursor is pulled back into
                // range.
                queueCursor = queueCursor.coerceIn(0, upcoming.lastIndex)
                // Example: cursor 7, window 4 and 9 items gives 7 - 2 = 5. The cap 9 - 4 = 5 also
                // keeps it at 5, so items 5 to 8 are shown.
                val start = (queueCursor - window / 2).coerceIn(0, (upcoming.size - window).coerceAtLeast(0))
                for (offset in 0 until window) {
                    val i = start + offset
                    if (i >= upcoming.size) break
                    val item = upcoming[i]
                    val selected = i == queueCursor
                    if (selected) surface.putText(left - 2, row, palette.cursorMark, palette.accent, bold = true)
                    val duration = formatTime(item.duration)
                    surface.putTextRight(row, duration, area.width - 1, palette.dimText)
                    surface.putText(
                        left,
                        row,
                        surface.truncate(item.title, info - duration.length - 2),
                        if (selected) palette.accent else palette.text,
                        bold = selected,
                    )
                    row++
                }
                row++
            } else {
                // An empty queue resets the cursor so it starts at the top when tracks arrive.
                queueCursor = 0
                surface.putText(left, row, "Nothing queued", palette.dimText)
                row += 2
            }
        }

        val lyrics = lyricsCache.lyricsFor(track.id)
        val lines = lyrics?.lines.orEmpty()
        if (!full && row < area.height - 2) {
            surface.putText(left, row, "LYRICS", palette.heading, bold = true)
            if (lyrics?.synced == true) {
                surface.putTextRight(row, "synced", area.width - 1, palette.dimText)
            }
            row++
        }
        if (!full && lines.isEmpty() && row < area.height) {
            // The "none" message appears only after the lookup has finished; until then the
            // palette's hint is shown.
            val note = if (lyricsCache.isSettled(track.id)) "None for this track" else palette.emptyHint
            surface.putText(left, row, note, palette.dimText)
        }
        if (!full && lines.isNotEmpty() && row <= area.height - 1) {
            val active = lyricsCache.lineIndexAt(lyrics, app.player.progress)
            val view = (area.height - row).coerceAtLeast(0)
            val wrapped = wrapLines(
                lines.map { it.text.ifBlank { "..." } },
                info,
            )
            val contentHeight = wrapped.sumOf { it.wrapped.size }
            // Scroll so the active line sits in the middle of the visible rows.
            val start = (wrapped.getOrNull(active.coerceAtLeast(0))?.startRow ?: 0)
                .minus(view / 2)
                .coerceIn(0, (contentHeight - view).coerceAtLeast(0))
            val progress = app.player.progress
            val mode = app.settings.state.value.karaoke
            val mask = lyrics?.let { data -> LyricsRenderer.highlightMaskForLine(data, active, progress, mode) }
            for (line in wrapped) {
                // Only the active line gets per-row highlight masks.
                val words = if (line.index == active && mask != null && lyrics != null) {
                    LyricsRenderer.wordMasks(lyrics.lines[line.index].text, line.wrapped, mask)
                } else null
                line.wrapped.forEachIndexed { wrappedRow, text ->
                    val at = line.startRow + wrappedRow - start
                    // Wrapped rows scrolled above or below the visible window are skipped.
                    if (at !in 0 until view) return@forEachIndexed
                    LyricsRenderer.drawLine(
                        g = surface,
                        left = left,
                        row = row + at,
                        text = text,
                        position = LyricsRenderer.positionOf(line.index, active),
                        mask = words?.getOrNull(wrappedRow),
                        palette = palette,
                    )
                }
            }
        }

        // Time, volume and progress bar on the last two rows.
        val bottom = area.height - 1
        surface.putText(
            1, bottom - 1,
            "${formatTime(app.player.progress)} / ${formatTime(state.totalDurationMs)}",
            palette.dimText,
        )
        ScreenRenderer.drawVolume(surface, bottom - 1, area.width - 1, app)
        surface.drawProgressBar(1, bottom, area.width - 2, ScreenRenderer.playbackProgress(app))
    }

}
