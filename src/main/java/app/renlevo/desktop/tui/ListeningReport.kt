/*
 * Turns the controller's recent plays into ListeningStats via ListeningStatsCalculator, then
 * renders those stats as a weekday-by-hour grid on a Canvas or as a one-line summary. buildStats
 * produces the stats, which drawHeatmap and summarize only read.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.AppController
import app.renlevo.desktop.data.ListeningStats
import app.renlevo.desktop.scenes.ListeningStatsCalculator
import app.renlevo.desktop.scenes.PlayRecord
import app.renlevo.desktop.scenes.TimeRange
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Derive a weekday × hour "listening report" from the play history the app
 * already records.
 *
 * The plays are bucketed in the given zone, the system default unless another
 * one is passed.
 */
internal object ListeningReport {

    fun buildStats(
        controller: AppController,
        filter: TimeRange,
        id: ZoneId = ZoneId.systemDefault(),
    ): ListeningStats {
        // Each play's epoch-millisecond timestamp becomes an Instant so the calculator can bucket
        // it in the given zone.
        val records = controller.recentPlays.value.map {
            PlayRecord(Instant.ofEpochMilli(it.playedAtMs), it.title, it.artist, it.album)
        }
        // The current instant is the reference point the TimeRange filter is applied against.
        return ListeningStatsCalculator.computeStats(records, filter, Instant.now(), id)
    }

    /**
     * Draw the weekday × hour heatmap. The header labels every third hour;
     * each hour gets its own cell, three columns wide on a wide terminal and
     * two otherwise.
     */
    fun drawHeatmap(canvas: Canvas, x: Int, y: Int, stats: ListeningStats, width: Int) {
        val counts = stats.weekdayHourCounts
        val maxC = counts.maxOfOrNull { row -> row.maxOrNull() ?: 0 } ?: 0
        // Flooring the peak at 1 avoids dividing by zero when every count is zero.
        val peak = max(1, maxC)
        // Cells start 5 columns in, so 24 hours at 3 columns need 5 + 72 = 77 columns; narrower
        // widths fall back to 2 columns per hour.
        val col = if (width >= 77) 3 else 2
        val days = ListeningStatsCalculator.dayNames()
        for (h in 0 until 24 step 3) {
            canvas.putText(x + 5 + h * col, y, "%02d".format(h), canvas.theme.foregroundColor())
        }
        for (d in counts.indices) {
            val row = y + 1 + d
            canvas.putText(x, row, days.getOrElse(d) { "" }, canvas.theme.foregroundColor())
            for (h in 0 until 24) {
                val c = counts[d].getOrElse(h) { 0 }
                val cx = x + 5 + h * col
                if (c == 0) {
                    canvas.putText(cx, row, if (canvas.theme.isAsciiOnly()) "." else "·", canvas.theme.dimmedColor())
                    continue
                }
                // Square-root scaling lifts small counts: with a peak of 16, a count of 4 gives
                // sqrt(0.25) = 0.5, which falls in the second band.
                val norm = sqrt(c.toDouble() / peak).toFloat().coerceIn(0f, 1f)
                val ch = if (canvas.theme.isAsciiOnly() || canvas.theme.isMonochrome) {
                    when {
                        norm < 0.34f -> "-"
                        norm < 0.55f -> "="
                        norm < 0.78f -> "#"
                        else -> "@"
                    }
                } else {
                    when {
                        norm < 0.34f -> "░"
                        norm < 0.55f -> "▒"
                        norm < 0.78f -> "▓"
                        else -> "█"
                    }
                }
                // The inverted intensity is passed, so the peak cell gets 0 and the faintest cells
                // get values near 1.
                canvas.putText(cx, row, ch, canvas.theme.interpolateColor(1f - norm))
            }
        }
    }

    fun summarize(s: ListeningStats): String {
        if (s.totalPlays == 0) return "Nothing recorded yet. This fills as you listen."
        // Starting bestC at -1 lets the first cell win even when all counts are zero; the strict
        // comparison keeps the earliest day and hour on ties.
        var bestD = 0; var bestH = 0; var bestC = -1
        s.weekdayHourCounts.forEachIndexed { d, row ->
            row.forEachIndexed { h, c -> if (c > bestC) { bestC = c; bestD = d; bestH = h } }
        }
        val days = ListeningStatsCalculator.dayNames()
        return "${s.totalPlays} plays  ·  busiest ${days.getOrElse(bestD) { "" }} at %02d:00".format(bestH)
    }
}
