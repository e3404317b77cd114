package app.renlevo.desktop.tui

import app.renlevo.android.api.enrich.LastFmClient2
import app.renlevo.android.model.ContentRating
import app.renlevo.android.model.CountFormatter
import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.RecommendationMode
import app.renlevo.android.model.ShuffleMode
import app.renlevo.android.model.SourcePreference
import app.renlevo.android.model.SourceSelector
import app.renlevo.android.model.StatsSourcePicker
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackPosition
import app.renlevo.desktop.AppController
import app.renlevo.desktop.scenes.QualityBadgeInfo
import app.renlevo.desktop.scenes.seedSourceLabel
import app.renlevo.desktop.tui.EntryKind
import com.googlecode.lanterna.input.KeyStroke
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.HashMap
import java.util.Locale

class TuiController(
    private val app: AppController,
) {

    private lateinit var activeTheme: TuiTheme
    private val enrichment: DetailEnrichment
    private val artCache: ArtworkCellCache
    private val expertModeOn = HashMap<String, Boolean>()
    private val guessYear: GuessYearGame
    private var overlay: Overlay = Overlay.Browse

    /** When the cover-art fade between two tracks started; null while no fade runs. */
    private var fadeStartedAt: Long? = null
    private var fadeTuner: TuiColors.Fade? = null

    /** The cover being faded out, and the last cover that was shown. */
    private var fadingArt: ArtworkCellCache.Art? = null
    private var shownArt: ArtworkCellCache.Art? = null

    /** Sleep timer steps in minutes; a null step means "end of track". */
    private val sleepTimerOptions: List<Int?>
    private var sleepTimerIndex = -1

    private fun drawTrackPanel(
        g: Canvas,
        c: Rect,
        track: Track,
    ) {
        val playback = app.player.state.value
        val settings = app.settingsStore.state.value
        val width = c.width
        // A rating override takes precedence over the track's own user rating.
        val rating = app.ratingOverrides.value.ratingFor(track.id, track.userRating)

        val statsLine = app.trackStats.value?.let { stats ->
            val count = stats.count
                ?.takeIf { settings.showStatsCount }
                ?.let { CountFormatter.format(it, stats.countUnit) }
            val listeners = StatsSourcePicker.pick(stats.listeners, settings.statsSource)
                ?.let { "${activeTheme.listenersIcon} ${LastFmClient2.formatCount(it)}" }
            // Null when neither the count nor the listener figure is available, so no info section
            // is reserved.
            listOfNotNull(count, listeners).joinToString("   ").takeIf { it.isNotEmpty() }
        }
        // A play count of zero or null gives no play line.
        val playLine = track.playCount?.takeIf { it > 0 }?.let { count ->
            val lastPlayed = track.playedAt?.let { formatPlayedDate(it) }
            if (lastPlayed != null) "played $count×, last $lastPlayed" else "played $count×"
        }
        val infoLine = listOfNotNull(statsLine, playLine).joinToString("   ")

        val autoMixLabel = if (app.autoMix.enabled.value) {
            listOfNotNull("${activeTheme.autoMixIcon} AutoMix", automixSeedName()).joinToString(" · ")
        } else {
            null
        }
        val sleepLabel = if (app.sleepingAtEndOfTrack.value) {
            TrackPanelLayout.endOfTrackSleepLabel(activeTheme.sleepIcon)
        } else {
            app.sleepDeadline.value?.let {
                // Time left until the deadline, measured from this draw.
                TrackPanelLayout.sleepLabel(it - System.currentTimeMillis(), activeTheme.sleepIcon)
            }
        }
        val activityLabel = app.activityLabel.value?.let { "${activeTheme.activityIcon} $it" }
        val noScrobbleLabel =
            if (app.exclusions.rules.excludes(track, ExclusionKind.SCROBBLE)) "no scrobble" else null
        val statusLine = listOfNotNull(autoMixLabel, sleepLabel, activityLabel, noScrobbleLabel)
            .joinToString("    ")

        val layout = TrackPanelLayout.compute(
            width,
            c.height,
            TrackPanelLayout.Sections(true, infoLine.isNotEmpty(), statusLine.isNotEmpty()),
        )

        // Tracks without a cover art id get no art.
        val art = track.coverArtId?.let { artCache.artFor(it, layout.artWidth, layout.artHeight, activeTheme) }
        // Runs before shownArt is updated, so it compares the new cover against the one shown on
        // the previous draw.
        noteArtChange(playback.index, track.id, shownArt, art)
        // While the new cover is not available, the last cover shown is kept, so a missing image
        // does not blank the panel.
        shownArt = art ?: shownArt

        // While a fade runs the old cover slides out and the new one slides in.
        val now = System.currentTimeMillis()
        val fading = TuiColors.isFading(fadeStartedAt, now)
        // Outside a fade, progress is 1.0, the finished state.
        val progress = if (fading) TuiColors.fadeProgress(fadeStartedAt ?: now, now) else 1.0f
        if (fading) {
            drawArt(layout, width, g, fadingArt, TuiColors.outgoingOffset(progress, layout.artWidth, fadeTuner))
            drawArt(layout, width, g, art, TuiColors.incomingOffset(progress, layout.artWidth, fadeTuner))
        } else {
            drawArt(layout, width, g, art, 0)
        }

        val title = buildString {
            if (app.favorites.value.isFavorite(track.id, track.isStarred)) {
                append(activeTheme.favoriteIcon).append("  ")
            }
            append(track.title)
            if (track.explicitStatus == ContentRating.EXPLICIT) {
                append("  ").append(activeTheme.explicitBadge)
            }
        }
        paintLine(c, g, width, layout.titleRow, title, activeTheme.titleColor, true)
        paintLine(c, g, width, layout.artistRow, track.artist ?: "", activeTheme.secondaryColor)

        layout.ratingRow?.let { row ->
            if (row < c.height) {
                val stars = TrackPanelLayout.starsText(rating, activeTheme.starFilled, activeTheme.starEmpty)
                var x = TrackPanelLayout.centerX(width, g.textWidth(stars))
                for (i in 0 until 5) {
                    // Ratings outside 0..5 are clamped, so at most 5 stars are filled.
                    val filled = i < rating.coerceIn(0, 5)
                    g.drawText(
                        x,
                        row,
                        if (filled) activeTheme.starFilled else activeTheme.starEmpty,
                        if (filled) activeTheme.accentColor else activeTheme.dimColor,
                        bold = filled,
                    )
                    // Each star takes its glyph width plus one cell of spacing.
                    x += g.textWidth(if (filled) activeTheme.starFilled else activeTheme.starEmpty) + 1
                }
            }
        }

        val positionText = if (settings.trackPanel.showQueuePosition) {
            TrackPosition.of(playback.queue, playback.index)
                ?.let { TrackPanelLayout.queuePositionText(it.number, it.total) }
        } else {
            null
        }
        val qualityText = if (settings.showQualityBadge) {
            app.qualityLabel(track)
                ?: QualityBadgeInfo.from(track, app.settingsStore.state.value.qualityBadgeStyle)?.text
        } else {
            null
        }
        paintLine(
            c,
            g,
            width,
            layout.albumRow,
            listOfNotNull(track.album, track.year?.toString(), qualityText, positionText).joinToString(" · "),
            activeTheme.dimColor,
        )
        layout.infoRow?.let { row ->
            paintLine(c, g, width, row, infoLine, activeTheme.dimColor)
        }

        if (layout.progressRow < c.height) {
            val elapsed = formatClock(app.player.positionMs)
            val total = formatClock(playback.duration)
            val margin = TrackPanelLayout.sideMargin(width)
            // The two extra cells are the spaces on each side of the bar. The bar is never
            // narrower than 4 cells, even if that overruns a narrow panel.
            val barWidth = (width - 2 * margin - elapsed.length - total.length - 2).coerceAtLeast(4)
            g.drawText(margin, layout.progressRow, elapsed, activeTheme.dimColor)
            g.drawProgressBar(margin + elapsed.length + 1, layout.progressRow, barWidth, PlaybackProgress.fraction(app))
            g.drawTextRight(layout.progressRow, total, width - margin, activeTheme.dimColor)
        }

        if (layout.controlsRow < c.height) {
            val repeatName = playback.repeatMode.name.lowercase(Locale.ROOT)
            // With repeat off the label is plain "REPEAT". Any other mode adds its name in upper
            // case.
            val repeatText = if (repeatName == "off") {
                "REPEAT"
            } else {
                "REPEAT " + playback.repeatMode.name.uppercase(Locale.ROOT)
            }
            val volume = (app.player.volume.value * 100).toInt().coerceIn(0, 100)
            // Rounds the 0..100 volume to the nearest of 16 cells: 50 gives (800 + 50) / 100 = 8
            // cells, 3 gives 0 cells and 97 gives 16.
            val volumeCells = ((16 * volume + 50) / 100).coerceIn(0, 16)
            val shuffleLabel = activeTheme.shuffleIcon + " " +
                (if (playback.shuffleMode == ShuffleMode.SMART) "SMART SHUFFLE" else "SHUFFLE")
            val repeatLabel = activeTheme.repeatIcon + " " + repeatText
            val autoMixText = activeTheme.autoMixIcon + " AUTOMIX"
            val volumeLabel = "VOL "
            // The centring width is measured with all 16 cells and " 100", the widest volume text,
            // so the row keeps its place as the volume changes.
            val controls = shuffleLabel + "     " + repeatLabel + "     " + autoMixText + "     " + volumeLabel +
                activeTheme.volumeFilled.toString().repeat(16) + " 100"
            val row = layout.controlsRow
            var x = TrackPanelLayout.centerX(width, g.textWidth(controls))
            val shuffleOn = playback.shuffle
            val repeatOn = playback.repeatMode.name.lowercase(Locale.ROOT) != "off"
            val autoMixOn = app.autoMix.enabled.value
            g.drawText(x, row, shuffleLabel, if (shuffleOn) activeTheme.accentColor else activeTheme.secondaryColor, bold = true)
            x += g.textWidth(shuffleLabel) + 5
            g.drawText(x, row, repeatLabel, if (repeatOn) activeTheme.accentColor else activeTheme.secondaryColor, bold = true)
            x += g.textWidth(repeatLabel) + 5
            g.drawText(x, row, autoMixText, if (autoMixOn) activeTheme.accentColor else activeTheme.secondaryColor, bold = true)
            x += g.textWidth(autoMixText) + 5
            g.drawText(x, row, volumeLabel, activeTheme.secondaryColor, bold = true)
            x += volumeLabel.length
            for (i in 0 until 16) {
                val filled = i < volumeCells
                g.drawText(
                    x + i,
                    row,
                    (if (filled) activeTheme.volumeFilled else activeTheme.volumeEmpty).toString(),
                    if (filled) activeTheme.volumeColor(i.toFloat() / 16) else activeTheme.dimColor,
                    bold = true,
                )
            }
            // Each volume cell takes exactly one column, so the cells take 16 columns in all.
            x += 16
            g.drawText(x, row, " $volume", activeTheme.accentColor, bold = true)
        }

        layout.statusRow?.let { row ->
            paintLine(c, g, width, row, statusLine, activeTheme.accentColor)
        }
    }

    /** "today", "yesterday", a weekday within the last week, else a short date; null if unparseable. */
    private fun formatPlayedDate(s: String): String? = runCatching {
        // Tries a timestamp with an offset first, then an ISO instant. If both fail, the outer
        // runCatching returns null.
        val instant = runCatching { OffsetDateTime.parse(s).toInstant() }
            .getOrElse { Instant.parse(s) }
        val date = instant.atZone(ZoneId.systemDefault()).toLocalDate()
        val today = LocalDate.now()
        val days = ChronoUnit.DAYS.between(date, today)
        when {
            // Dates in the future count as "today" as well.
            days <= 0L -> "today"
            days == 1L -> "yesterday"
            days < 7L -> "on " + date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
            else -> "on " + date.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
        }
    }.getOrNull()

    private fun automixSeedName(): String? {
        val accounts = app.enrichmentAccounts.value
        return SourceSelector.candidates(
            RecommendationMode.AUTOMIX,
            app.settingsStore.state.value.autoMixSource,
            !accounts.lastFmUsername.isNullOrBlank(),
            !accounts.listenBrainzToken.isNullOrBlank(),
        ).firstOrNull()?.label
    }

    private fun handleAutoMixToggle() {
        if (app.autoMix.enabled.value) {
            app.autoMix.disable()
            showStatus("AutoMix off", EntryKind.PLAYBACK)
        } else {
            app.autoMix.enable()
            showStatus(
                listOfNotNull("AutoMix on", automixSeedName()).joinToString(" · "),
                EntryKind.PLAYBACK,
            )
        }
    }

    private fun cycleAutoMixSeed() {
        val type = SourcePreference.entries
        // Wraps from the last entry back to the first. An unknown current value gives index -1, so
        // the first entry is chosen.
        val next = type[(type.indexOf(app.settingsStore.state.value.autoMixSource) + 1) % type.size]
        app.setAutoMixSource(next)
        showStatus(
            "AutoMix seeds from · " + seedSourceLabel(next),
            EntryKind.PLAYBACK,
        )
    }

    /** Steps through the sleep timer options; stepping past the last one turns the timer off. */
    private fun cycleSleepTimer() {
        // If the timer has ended or was cancelled elsewhere, cycling restarts at the first option
        // instead of at the stale index.
        if (!app.sleepTimerActive.value) sleepTimerIndex = -1
        val next = sleepTimerIndex + 1
        // Stepping past the last option cancels the timer and resets the index, so the next press
        // starts at the first option again.
        if (next >= sleepTimerOptions.size) {
            app.cancelSleepTimer()
            sleepTimerIndex = -1
            showStatus("Sleep timer off", EntryKind.PLAYBACK)
        } else {
            sleepTimerIndex = next
            val minutes = sleepTimerOptions[next]
            if (minutes == null) {
                app.sleepAfterCurrentTrack()
                showStatus("Sleep timer: end of track", EntryKind.PLAYBACK)
            } else {
                app.startSleepTimer(minutes)
                showStatus("Sleep timer $minutes min", EntryKind.PLAYBACK)
            }
        }
    }

    /** Number row sets the current track's rating: 1..5 stars, 0 clears it. */
    private fun handleRatingKey(stroke: KeyStroke) {
        // The overlay closes even when the key is ignored below.
        overlay = Overlay.Browse
        val track = app.player.state.value.currentTrack ?: return
        // Only characters 0 to 5 are handled. Other digits, letters and keys without a character
        // do nothing.
        val digit = stroke.character?.digitToIntOrNull()?.takeIf { it in 0..5 } ?: return
        app.rate(track.id, digit)
        showStatus(
            if (digit == 0) "Rating cleared"
            else "Rated $digit ${if (digit == 1) "star" else "stars"}",
            EntryKind.PLAYBACK,
        )
    }
}
