package app.renlevo.desktop.tui

import app.renlevo.android.model.RepeatMode
import app.renlevo.desktop.DesktopViewModel
import app.renlevo.desktop.player.PlayerState
import app.renlevo.desktop.scenes.DurationFormatter
import app.renlevo.desktop.scenes.QualityBadgeInfo

/**
 * Draws the StateFlow-read music controls onto the canvas: the Menu top bar,
 * the bottom now-playing block and the right-anchored volume / shuffle /
 * repeat group.
 */
object ScreenRenderer {
    /** Top bar: the widest tab row that fits, the active tab in the accent. */
    fun drawMenu(canvas: Canvas, current: Tab) {
        val lines = listOf(
            Tab.entries.joinToString("  ", transform = ::primaryLabel),
            Tab.entries.joinToString(" ", transform = ::secondaryLabel),
            Tab.entries.joinToString(" ", transform = ::tertiaryLabel)
        )
        // Rows are ordered widest first: two-space gaps, then single-space gaps, then short
        // labels. The leading space stands for the one-cell left margin the row is drawn at.
        val line = lines.firstOrNull { canvas.columnWidth(" $it") <= canvas.width }
        if (line == null) {
            // Too narrow even for the shortest row: name the active tab, hint the keys.
            canvas.putText(1, 0, "${current.key} ${current.label}", fg = canvas.theme.highlightColor(), bold = true)
            canvas.putTextRight(0, "? keys", canvas.width - 1)
            return
        }
        canvas.putText(1, 0, line)
        // Identity, not equality, tells which row was picked: firstOrNull hands back the very
        // instance held in lines.
        val gaps = if (line === lines[0]) "  " else " "
        val text: (Tab) -> String = if (line === lines[2]) ::shortcutOf else ::nameOf
        // Redraw the active tab over its place in the row.
        var column = 1
        for (tab in Tab.entries) {
            val label = "${tab.key} ${text(tab)}"
            if (tab == current) {
                canvas.putText(column, 0, label, fg = canvas.theme.highlightColor(), bold = true)
                break
            }
            // The step must match the separator that row was joined with, or the highlight lands
            // off its label.
            column += canvas.columnWidth(label) + gaps.length
        }
    }

    /**
     * Bottom block: name and transport on the top row, artist, badge and
     * volume group on the row below, the track progress bar under them.
     */
    fun drawNowPlaying(
        canvas: Canvas,
        viewModel: DesktopViewModel,
        art: ArtworkCache.ArtGrid?,
        extraLines: Int
    ) {
        val state = viewModel.player.state.value
        val top = canvas.drawBox(
            x = 0,
            y = canvas.height - 6 - extraLines,
            w = canvas.width,
            h = 5,
            title = "NOW PLAYING"
        )[1] - 1

        // Cover art only when the terminal is wide enough.
        var textColumn = 2
        if (art != null && canvas.width >= 90) {
            for (rowIndex in art.rows.indices) {
                val row = art.rows[rowIndex]
                for (cellIndex in row.indices) {
                    val cell = row[cellIndex]
                    canvas.putText(
                        2 + cellIndex,
                        top + 1 + rowIndex,
                        cell.glyph.toString(),
                        fg = cell.top,
                        bg = cell.bottom ?: canvas.theme.backgroundColor()
                    )
                }
            }
            // Text starts two cells past the art, measured by its first row. For example,
            // 8-cell-wide art gives textColumn 12.
            textColumn = 2 + (art.rows.firstOrNull()?.size ?: 0) + 2
        }

        val engine = state.engine
        if (engine is PlayerState.Unavailable) {
            canvas.putText(textColumn, top + 1, engine.message, fg = canvas.theme.highlightColor(), bold = true)
            return
        }
        val radio = state.radio
        val track = state.currentTrack
        if (radio == null && track == null) {
            canvas.putText(textColumn, top + 1, "Nothing playing", bold = true)
            canvas.putText(textColumn, top + 2, "Enter plays what the cursor is on. ? for keys.")
            return
        }
        // Transport glyph: playing / paused / buffering.
        val transport = when {
            state.isBuffering -> canvas.theme.dotsIcon()
            state.isPlaying -> canvas.theme.playIcon()
            else -> canvas.theme.pauseIcon()
        }

        // A station takes precedence when both a station and a track are set.
        if (radio != null) {
            // A live broadcast: station line and volume group, no progress.
            val nowPlaying = radio.nowPlayingTrack ?: "Live broadcast"
            canvas.putText(textColumn, top + 1, "$transport $nowPlaying", bold = true)
            val station = listOfNotNull(radio.nowPlayingArtist, radio.stationName).joinToString(" - ")
            canvas.putText(textColumn + 2, top + 2, station)
            drawVolume(canvas, top + 2, canvas.width - 2, viewModel)
            canvas.putText(textColumn, top + 3, "live", fg = canvas.theme.highlightColor())
            return
        }
        // Only reached with a track set, since the both-null and radio cases have returned.
        track ?: return

        // The position is laid down first and right-anchored, so the title
        // takes whatever is left and truncates rather than running underneath it.
        val progress = "${DurationFormatter.formatDuration((viewModel.player.positionMs / 1000).toInt())} / " +
            DurationFormatter.formatDuration((state.durationMs / 1000).toInt())
        canvas.putTextRight(top + 1, progress, canvas.width - 2)

        // Title and transport on the top row.
        val titleWidth = (canvas.width - textColumn - 2 - canvas.columnWidth(progress) - 1)
            .coerceAtLeast(0)
        canvas.putText(textColumn, top + 1,
            "${canvas.truncate("$transport ${track.title}", titleWidth)}", fg = canvas.theme.foregroundColor(), bold = true)

        // Artist, then the volume / shuffle / repeat group right-anchored on the
        // same row, degrading down the ladder rather than running into the artist.
        val artist = listOfNotNull(track.artist, track.album).joinToString(" - ")
        val badge = if (viewModel.settingsStore.state.value.showQualityBadge) {
            // The view model's badge for the track, else one derived from the settings.
            viewModel.secondaryLine(track)
                ?: QualityBadgeInfo.create(track, viewModel.settingsStore.state.value.qualityBadgeSettings)?.text
        } else null
        // Right-anchor the volume group; the badge sits left of it when it fits.
        var rightAnchor = drawVolume(canvas, top + 2, canvas.width - 2, viewModel)
        if (badge != null) {
            // The badge ends 3 cells left of the volume group. It is drawn only when it fits with
            // room to spare after the artist's indent.
            val badgeLeft = canvas.width - 2 - rightAnchor - 3
            if (badgeLeft - textColumn - 2 > canvas.columnWidth(badge)) {
                canvas.putTextRight(top + 2, badge, badgeLeft, fg = canvas.theme.mutedTextColor())
                rightAnchor += canvas.columnWidth(badge) + 3
            }
        }
        // Shrinks with everything right-anchored on the row, so the artist never runs under the
        // badge or volume.
        val metaWidth = (canvas.width - textColumn - 5 - rightAnchor - 2).coerceAtLeast(0)
        canvas.putText(textColumn + 2, top + 2, canvas.truncate(artist, metaWidth))

        // The track progress bar.
        val barWidth = (canvas.width - textColumn - 2).coerceAtLeast(4)
        canvas.drawProgressBar(textColumn, top + 3, barWidth, playbackProgress(viewModel))
    }

    /** Fraction of the current item played, from the position StateFlow. */
    fun playbackProgress(viewModel: DesktopViewModel): Float {
        val state = viewModel.player.state.value
        // An unknown or zero duration gives an empty bar instead of dividing by zero. The clamp
        // keeps a position past the end at 1.
        if (state.durationMs <= 0) return 0f
        return (viewModel.player.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f)
    }

    /** Which parts of the volume group fit, before any cell is drawn. */
    data class VolumeGroup(
        val rung: Rung,
        val width: Int,
        val number: String,
        val litCells: Int,
        val shuffle: String,
        val repeat: String
    ) {
        enum class Rung { NONE, MINIMAL, MEDIUM, FULL }
    }

    /**
     * Volume group, right-anchored.
     *
     * Rungs, each worth its cells: the volume number, then the text shuffle and
     * repeat labels, then the colored glyph bar, which earns its cells last.
     * They drop in the opposite order, the bar first, so the artist to its left
     * is never overlapped.
     */
    fun drawVolume(canvas: Canvas, row: Int, right: Int, viewModel: DesktopViewModel): Int {
        val state = viewModel.player.state.value
        // Truncated to whole percent. Values outside 0..100 are clamped in buildVolumeGroup.
        val volume = (viewModel.player.volume.value * 100).toInt()
        val group = buildVolumeGroup(
            available = right - 1,
            volume = volume,
            shuffle = state.shuffleEnabled,
            repeatMode = state.repeatMode,
            shuffleLabel = canvas.theme.shuffleIcon(),
            repeatLabel = canvas.theme.repeatIcon()
        )
        // Returns 0 so callers reserve no cells for an absent group.
        if (group.rung == VolumeGroup.Rung.NONE) return 0
        var col = right - group.width
        canvas.putText(col, row, "vol ", fg = canvas.theme.mutedTextColor())
        // The "vol " prefix is 4 cells, the 4 counted in minimalWidth.
        col += 4
        if (group.rung == VolumeGroup.Rung.FULL) {
            // Six bar cells, each tinted by its place along the gradient; the 6 matches fullWidth.
            repeat(6) { i ->
                val lit = i < group.litCells
                canvas.putText(
                    col + i, row,
                    (if (lit) canvas.theme.fullBlockChar() else canvas.theme.shadeBlockChar()).toString(),
                    fg = if (lit) canvas.theme.interpolateColor(i / 6f) else canvas.theme.mutedTextColor()
                )
            }
            // The bar plus one separating space.
            col += 7
        }
        canvas.putText(col, row, group.number.toString(), fg = canvas.theme.foregroundColor())
        col += group.number.length
        if (group.rung != VolumeGroup.Rung.MINIMAL) {
            canvas.putText(col, row, "  ", fg = canvas.theme.mutedTextColor())
            col += 2
            canvas.putText(
                col, row, group.shuffle,
                fg = if (state.shuffleEnabled) canvas.theme.highlightColor() else canvas.theme.mutedTextColor(),
                bold = state.shuffleEnabled
            )
            // One space between shuffle and repeat. With the two-space gap above it, this makes
            // the +3 in mediumWidth.
            col += group.shuffle.length + 1
            val repeatOn = state.repeatMode != RepeatMode.OFF
            canvas.putText(
                col, row, group.repeat,
                fg = if (repeatOn) canvas.theme.highlightColor() else canvas.theme.mutedTextColor(),
                bold = repeatOn
            )
        }
        return group.width
    }

    /**
     * Lay out the volume group for the width it has — see [drawVolume] for why.
     * Pure: nothing is drawn.
     */
    fun buildVolumeGroup(
        available: Int,
        volume: Int,
        shuffle: Boolean,
        repeatMode: RepeatMode,
        shuffleLabel: String,
        repeatLabel: String
    ): VolumeGroup {
        val clamped = volume.coerceIn(0, 100)
        // Padding to 3 keeps the group's width fixed as the volume moves between 5 and 100.
        val number = clamped.toString().padStart(3)
        // The repeat label is always one cell longer, "1" or a space, so switching modes never
        // shifts the layout.
        val repeat = repeatLabel + if (repeatMode == RepeatMode.ONE) "1" else " "
        val minimalWidth = 4 + number.length
        // With 3-cell shuffle and repeat labels this gives minimal 7, medium 7 + 3 + 4 + 3 = 17
        // and full 24.
        val mediumWidth = minimalWidth + shuffleLabel.length + repeat.length + 3
        val fullWidth = mediumWidth + 6 + 1
        val rung = when {
            available >= fullWidth -> VolumeGroup.Rung.FULL
            available >= mediumWidth -> VolumeGroup.Rung.MEDIUM
            available >= minimalWidth -> VolumeGroup.Rung.MINIMAL
            else -> VolumeGroup.Rung.NONE
        }
        val width = when (rung) {
            VolumeGroup.Rung.FULL -> fullWidth
            VolumeGroup.Rung.MEDIUM -> mediumWidth
            VolumeGroup.Rung.MINIMAL -> minimalWidth
            VolumeGroup.Rung.NONE -> 0
        }
        return VolumeGroup(
            rung, width, number, (((clamped * 6) + 50) / 100).coerceIn(0, 6), shuffleLabel, repeat
        )
    }

    private fun primaryLabel(tab: Tab): String = "${tab.key} ${tab.label}"

    private fun secondaryLabel(tab: Tab): String = "${tab.key} ${tab.label}"
    private fun tertiaryLabel(tab: Tab): String = "${tab.key} ${tab.shortLabel}"

    private fun shortcutOf(tab: Tab): String = tab.shortLabel
    private fun nameOf(tab: Tab): String = tab.label

}
