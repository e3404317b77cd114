package app.renlevo.desktop.tui

import app.renlevo.android.model.AlbumTitleFormatter
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.PlaylistMix
import app.renlevo.desktop.AppController
import app.renlevo.desktop.scenes.TimeRange
import com.googlecode.lanterna.graphics.TextGraphics
import java.util.HashMap

class TuiController(
    private val appState: AppController,
) {

    private var palette: Palette
    private val lyricsCache: LyricsCache
    private val artworkCache: ArtworkCache
    private var mediaIcon: ClickableIcon
    private val flags: HashMap<String, Boolean>
    private var queueCursor = 0
    private var lyricsScroll = 0
    private val gameState: QuizState
    private val messages: MessageLog
    private var awaitingTrackList: Boolean
    private var statsRange: TimeRange
    private lateinit var textGraphics: TextGraphics
    private val coverWidth: Int
    private val coverHeight: Int

    private fun drawMessages(graphics: Canvas2, rect: Rect2) {
        val entries = messages.entries()
        if (entries.isEmpty()) {
            graphics.putText(1, 1, "Nothing yet this session.", palette.dim())
            graphics.putText(1, 3, "Everything you do lands here with the time on it.", palette.dim())
            return
        }
        // Only the newest entries that fit the height are shown, oldest at the top.
        entries.takeLast(rect.height()).forEachIndexed { row, entry ->
            graphics.putText(
                1,
                row,
                graphics.truncate(messages.formatEntry(entry), rect.width() - 2),
                when (entry.kind()) {
                    MessageLog.EntryKind.TROUBLE -> palette.accent()
                    MessageLog.EntryKind.PLAYBACK -> palette.success()
                    MessageLog.EntryKind.ORDINARY -> palette.text()
                },
            )
        }
    }

    private fun renderStats(graphics: Canvas2, rect: Rect2) {
        val tracks = appState.tracks().value
        val stats = ListeningReport.buildStats(appState, statsRange)
        val gutter = 5
        val minPerColumn = 24
        // Three columns when the terminal is wide enough for them, else two.
        val columns = if (rect.width() >= gutter + minPerColumn * 3) 3 else 2
        // Three columns need 77 cells and two need 53; for width 50 the message asks for 55.
        if (rect.width() < gutter + minPerColumn * columns) {
            graphics.putText(1, 1, "Needs ${gutter + minPerColumn * columns + 2} columns for the grid", palette.dim())
            return
        }
        graphics.putText(
            1,
            0,
            TimeRange.all().joinToString("   ") { range -> if (range == statsRange) "[$range]" else range.toString() },
            palette.dim(),
        )
        graphics.putText(1, 1, "[ ] changes the period", palette.dim())
        ListeningReport.drawHeatmap(graphics, 1, 3, stats, rect.width() - 2)
        graphics.putText(1, 11, ListeningReport.summarize(stats), palette.text())
        val width = (rect.width() - 2) / 3
        // Heatmap starts at row 3, the summary sits on row 11 and the lists start at row 13, so
        // anything shorter than 15 rows skips them.
        if (rect.height() > 14 && width > 18) {
            val lists = listOf("ARTISTS" to stats.topArtists, "ALBUMS" to stats.topAlbums, "SONGS" to stats.topTracks)
            lists.forEachIndexed { column, (heading, entries) ->
                val left = 1 + column * width
                graphics.putText(left, 13, heading, palette.heading(), bold = true)
                // At most eight entries: height 20 leaves 5 rows, height 30 is capped at 8.
                entries.take((rect.height() - 15).coerceAtMost(8)).forEachIndexed { index, entry ->
                    val plays = entry.plays.toString()
                    val label = graphics.truncate(entry.name, width - plays.length - 3)
                    graphics.putText(left, 14 + index, label, palette.text())
                    // Play counts end two cells before the column edge. The label above is cut one
                    // cell shorter so a space always separates the two.
                    graphics.putText(left + width - plays.length - 2, 14 + index, plays, palette.dim())
                }
            }
        }
    }

    private fun renderQuiz(graphics: Canvas2, rect: Rect2) {
        val round = gameState.round()
        if (round == null) {
            if (awaitingTrackList) {
                graphics.putText(1, 1, "Fetching your library to ask about...", palette.text())
                graphics.putText(1, 3, "The first round deals as soon as it lands.", palette.dim())
            } else {
                graphics.putText(1, 1, "No song in your library carries a year.", palette.text())
                graphics.putText(1, 3, "The question is made of the year tag, so a library without one cannot be asked.", palette.dim())
            }
            return
        }
        graphics.putText(1, 0, "Playing now, title hidden.", palette.text(), bold = true)
        graphics.putText(1, 1, "Nothing about this track is on screen until you answer.", palette.dim())
        round.options().forEachIndexed { index, year ->
            val row = 3 + index
            val selected = index == gameState.index()
            val correct = gameState.feedbackAvailable() && year == round.answer()
            // When the pick is the answer both flags hold, and the suffix and colour below prefer
            // the correct mark.
            val wrong = gameState.feedbackAvailable() && round.picked() != null && year == round.picked()
            // The cursor is hidden once feedback shows, so the revealed answer is not confused
            // with the selection.
            if (selected && !gameState.feedbackAvailable()) graphics.putText(1, row, palette.cursor(), palette.accent(), bold = true)
            val suffix =
                if (correct) " ${palette.checkMark()}" else if (wrong) " x" else ""
            graphics.putText(
                3,
                row,
                "$year$suffix",
                if (correct) {
                    palette.success()
                } else if (selected && !gameState.feedbackAvailable()) {
                    palette.accent()
                } else {
                    palette.text()
                },
                bold = selected || correct,
            )
        }
        // Leaves one blank row between the last option and the footer.
        val footerRow = 3 + round.options().size + 1
        if (gameState.feedbackAvailable()) {
            graphics.putText(1, footerRow, gameState.feedback() ?: "", palette.text())
            graphics.putText(1, footerRow + 1, "enter deals another round", palette.dim())
        } else {
            graphics.putText(1, footerRow, "exact 10 points  ·  within two 8", palette.dim())
        }
        graphics.putText(1, rect.height() - 1, "score ${gameState.score()} over ${gameState.attempts()} rounds  ·  best run ${gameState.bestStreak()}", palette.dim())
    }

    /**
     * Returns the rows the card used, coverHeight + 1, or 0 when nothing was drawn: no cover id,
     * too little room, or art not yet available from the cache.
     */
    private fun drawMediaCard(graphics: Canvas2, from: Int, card: DetailCard): Int {
        val info = when (card) {
            is DetailCard.AlbumDetail -> {
                val album = card.album()
                CardInfo(
                    album.coverArtId,
                    AlbumTitleFormatter.resolve(album.name, album.version),
                    album.artist,
                    listOfNotNull(
                        AlbumTitleFormatter.trimToNull(album.version),
                        album.year?.toString(),
                        album.songCount?.let { if (it == 1) "1 song" else "$it songs" },
                        album.duration?.let { DurationFormat.format(it) },
                    ).joinToString("  ·  "),
                )
            }
            is DetailCard.ArtistDetail -> {
                val artist = card.artist()
                CardInfo(artist.coverArtId, artist.name, null, artist.albumCount?.let { if (it == 1) "1 album" else "$it albums" } ?: "")
            }
            else -> return 0
        }
        val id = info.coverArtId()
        val title = info.title()
        val artist = info.artist()
        val subtitle = info.subtitle()
        if (id == null) return 0
        // The cover is drawn only when the canvas has room for it and the text beside it.
        if (graphics.height() >= coverHeight + 6 && graphics.width() >= coverWidth + 24) {
            val art = artworkCache.requestArt(id, coverWidth, coverHeight, palette) ?: return 0
            art.rows().forEachIndexed { dy, line ->
                line.forEachIndexed { dx, cell ->
                    graphics.putText(2 + dx, from + dy, cell.character().toString(), cell.foreground(), cell.background() ?: palette.background())
                }
            }
            // Cover starts at column 2, followed by a two-cell gap before the text.
            val textX = 2 + coverWidth + 2
            graphics.putText(textX, from + 1, graphics.truncate(title, graphics.width() - textX - 1), palette.heading(), bold = true)
            artist?.let { graphics.putText(textX, from + 2, graphics.truncate(it, graphics.width() - textX - 1), palette.text()) }
            if (subtitle.isNotEmpty()) graphics.putText(textX, from + 3, graphics.truncate(subtitle, graphics.width() - textX - 1), palette.dim())
            return coverHeight + 1
        }
        return 0
    }

    private fun mixLabel(mix: PlaylistMix): String {
        return PlaylistMix.label(mix.secondPlaylistName) + "  X Stop mix"
    }

    private fun renderUpNext(graphics: Canvas2, rect: Rect2) {
        val playback = appState.player().state().value
        val expanded = mediaIcon == ClickableIcon.UP_NEXT
        // Tracks after the current one; with a negative current index nothing is playing yet, so
        // the whole queue is pending.
        val pending = if (playback.currentIndex() >= 0) playback.queue().drop(playback.currentIndex() + 1) else playback.queue()
        val inner = graphics.fillBox(rect.left(), rect.top(), rect.width(), rect.height(), "UP NEXT", pending.size.toString(), expanded)
        val body = Rect2(inner[0], inner[1], inner[2], inner[3])
        val scoped = CanvasFactory.create(textGraphics, body, palette)
        if (pending.isEmpty()) {
            scoped.putText(1, 0, "Nothing queued", palette.dim())
            return
        }
        // Clamping comes after the empty check because coerceIn(0, -1) on an empty list would
        // throw.
        queueCursor = queueCursor.coerceIn(0, pending.lastIndex)
        val mix = playback.mix()
        if (mix != null) scoped.putText(1, 0, scoped.truncate(mixLabel(mix), body.width() - 2), palette.dim())
        // The mix label takes row 0, so the track rows shift down by one.
        val offset = if (mix != null) 1 else 0
        val window = (body.height() - offset).coerceAtLeast(0)
        // Keep the cursor row in the middle of the visible window.
        val start = (queueCursor - window / 2).coerceIn(0, (pending.size - window).coerceAtLeast(0))
        for (row in 0 until window) {
            val i = start + row
            if (i >= pending.size) break
            val track = pending[i]
            val selected = expanded && i == queueCursor
            val y = row + offset
            if (selected) scoped.putText(0, y, palette.cursor(), palette.accent(), bold = true)
            // Shows each track's 1-based place in the whole queue: with current index 3, the first
            // pending track reads 5. With nothing playing (-1) numbering starts at 1.
            scoped.putText(1, y, (playback.currentIndex() + 2 + i).toString().padStart(3), palette.dim())
            val length = DurationFormat.format(track.duration)
            scoped.putTextRight(y, length, body.width(), palette.dim())
            // Five columns of number prefix plus one space before the right-aligned duration.
            scoped.putText(5, y, scoped.truncate(track.title, body.width() - 6 - length.length), if (selected) palette.accent() else palette.text(), bold = selected)
        }
    }

    private fun renderLyrics(graphics: Canvas2, rect: Rect2, songId: String?) {
        val expanded = mediaIcon == ClickableIcon.LYRICS
        val lyrics = lyricsCache.getLyrics(songId)
        val lines = lyrics?.lines.orEmpty()
        val content = graphics.fillBox(rect.left(), rect.top(), rect.width(), rect.height(), "LYRICS", lyrics?.takeIf(Lyrics::synced)?.let { "synced" }, expanded)
        val body = Rect2(content[0], content[1], content[2], content[3])
        val scoped = CanvasFactory.create(textGraphics, body, palette)
        // Returning here keeps lyricsScroll.coerceIn(0, lines.lastIndex) below from running with
        // an upper bound of -1, which would throw.
        if (lines.isEmpty()) {
            scoped.putText(1, 0, "No lyrics", palette.dim())
            return
        }
        val positionMs = appState.player().positionMs()
        val current = lyricsCache.lineIndexAt(lyrics, positionMs)
        val window = body.height()
        val width = (body.width() - 3).coerceAtLeast(1)
        // Blank lines show as an ellipsis; each lyric line wraps into one or more rows.
        val rows = TextWrapper.wrapLines(lines.map { line -> line.text.ifBlank { "..." } }, width)
        val totalRows = rows.sumOf { it.rows().size }
        // The expanded card follows its cursor, otherwise the line being sung.
        val follow = if (!expanded) current.coerceAtLeast(0) else lyricsScroll.coerceIn(0, lines.lastIndex)
        // Centres the followed line's first wrapped row and falls back to row 0 when that line has
        // no entry.
        val start = ((rows.getOrNull(follow)?.firstRow() ?: 0) - window / 2).coerceIn(0, (totalRows - window).coerceAtLeast(0))
        val highlightMode = appState.settings().state().value.lyricsHighlight()
        val mask = lyrics?.let { LyricsRenderer.highlightMaskForLine(it, current, positionMs, highlightMode) }
        for (wrapped in rows) {
            val sung = wrapped.lineIndex() == current
            val cursorLine = expanded && wrapped.lineIndex() == follow
            // Word-level masks apply only to the line being sung; every other line is drawn with
            // its line style alone.
            val wordMask = if (sung && mask != null && lyrics != null) {
                LyricsRenderer.wordMasks(lyrics.lines[wrapped.lineIndex()].text, wrapped.rows(), mask)
            } else {
                null
            }
            wrapped.rows().forEachIndexed { index, text ->
                val y = wrapped.firstRow() + index - start
                // Rows scrolled above or below the window are skipped rather than clipped by the
                // canvas.
                if (y >= 0 && y < window) {
                    // The cursor marks only the first row of a wrapped line.
                    if (cursorLine && index == 0) scoped.putText(0, y, palette.cursor(), palette.accent(), bold = true)
                    LyricsRenderer.drawLine(scoped, 2, y, text, LyricsRenderer.lineStyle(wrapped.lineIndex(), current), wordMask?.getOrNull(index), palette)
                }
            }
        }
    }

}
