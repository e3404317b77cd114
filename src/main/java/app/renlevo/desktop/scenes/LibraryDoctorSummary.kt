/*
 * Builds the text a person reads about a Library Doctor report and scan: a one-line summary of how
 * much was checked and how long ago, a label for the current scan phase, and a coarse
 * relative-time phrase. summarize uses timeAgo for its age part. Its caller can pass the result of
 * lastWriteMillis so the summary warns when a journaled tag write happened at or after the
 * report's check time.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.librarydoctor.LibraryDoctorScanProgress
import app.renlevo.android.model.librarydoctor.LibraryDoctorReport
import app.renlevo.desktop.librarydoctor.LibraryDoctorPaths
import app.renlevo.desktop.librarydoctor.TagWriteJournal
import java.nio.file.Path
import java.time.Instant

/** Human-facing summaries derived from the typed report / progress. */
object LibraryDoctorSummary {
    /** [writtenAtMillis]: the newest journaled write, which makes the report older than the files. */
    fun summarize(report: LibraryDoctorReport, now: Long = System.currentTimeMillis(), writtenAtMillis: Long? = null): String {
        val checked = "${report.albumCount} albums and ${report.trackCount} tracks checked ${timeAgo(report.checkedAtMillis, now)}. "
        // The comparison uses >=, so a write in the same millisecond as the check still marks the
        // report as stale.
        return if (writtenAtMillis != null && writtenAtMillis >= report.checkedAtMillis) {
            checked + "Files were written since: Check Again to see them as they are now."
        } else {
            checked + "Reading only, nothing was changed."
        }
    }

    /** When the newest journal in [journal] was written, or null when nothing has been written. */
    fun lastWriteMillis(journal: Path = LibraryDoctorPaths.journal()): Long? =
        TagWriteJournal.listJournals(journal).firstOrNull()?.date?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    fun progressLabel(progress: LibraryDoctorScanProgress?): String = when (progress?.phase) {
        LibraryDoctorScanProgress.Phase.ALBUMS -> "Reading albums: ${progress.albums}"
        LibraryDoctorScanProgress.Phase.TRACKS -> "Reading tracks: ${progress.tracks}"
        // A null progress gets the same label as the CHECKING phase.
        null, LibraryDoctorScanProgress.Phase.CHECKING -> "Checking\u2026"
    }

    fun timeAgo(atMillis: Long, now: Long): String {
        // The result is in whole seconds, truncated; an atMillis later than now is clamped to 0,
        // so it reads as now.
        val deltaSeconds = ((now - atMillis) / 1000).coerceAtLeast(0)
        return when {
            // 0 or 1 second reads as now, and 2 to 59 seconds are counted.
            deltaSeconds < 60 -> if (deltaSeconds <= 1) "now" else formatAgo(deltaSeconds, "second")
            deltaSeconds < 3600 -> formatAgo(deltaSeconds / 60, "minute")
            deltaSeconds < 86400 -> formatAgo(deltaSeconds / 3600, "hour")
            // Exactly one whole day (86400 to 172799 s) reads as yesterday, and 2 to 6 days are
            // counted.
            deltaSeconds < 604800 -> if (deltaSeconds / 86400 == 1L) "yesterday" else formatAgo(deltaSeconds / 86400, "day")
            deltaSeconds < 2592000 -> formatAgo(deltaSeconds / 604800, "week")
            // Months are fixed 30-day spans and years are 365-day spans, so 45 days (3888000 s)
            // gives 1 month ago.
            deltaSeconds < 31536000 -> formatAgo(deltaSeconds / 2592000, "month")
            else -> formatAgo(deltaSeconds / 31536000, "year")
        }
    }

    /**
     * Only a value of exactly 1 keeps the unit singular.
     */
    private fun formatAgo(value: Long, unit: String): String =
        if (value == 1L) "1 $unit ago" else "$value ${unit}s ago"
}
