/*
 * Turns lyrics progress and the counters of lyrics and repair scan states into English text for
 * the user. progressText gives one status line per phase. The two summary builders return a list
 * of sentences: fixed lines first, then lines added only when their counter or flag calls for
 * them. Nothing is stored, so calls can come in any order.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsProgress
import app.renlevo.android.api.librarydoctor.LibraryDoctorScanState
import app.renlevo.android.api.librarydoctor.LyricsState

internal object DoctorMessages {
    fun progressText(progress: LibraryDoctorLyricsProgress?): String {
        // A null progress yields a generic placeholder instead of counts.
        if (progress == null) return "Checking…"
        // This when is an expression over the enum with no else, so a new phase will not compile
        // until it gets a line here.
        return when (progress.phase) {
            // Only done is shown in this phase; for example, done 40 gives "Reading songs: 40".
            LibraryDoctorLyricsProgress.LyricsPhase.READING_SONGS -> "Reading songs: ${progress.done}"
            LibraryDoctorLyricsProgress.LyricsPhase.CHECKING_SONGS ->
                "Checking songs: ${progress.done} of ${progress.total}"

            LibraryDoctorLyricsProgress.LyricsPhase.ASKING_SERVER ->
                "Asking your server: ${progress.done} of ${progress.total}"

            LibraryDoctorLyricsProgress.LyricsPhase.ASKING_LRCLIB ->
                "Asking lrclib.net: ${progress.done} of ${progress.total}"
        }
    }

    fun scanSummaryLines(state: LyricsState): List<String> =
        buildList {
            add("Songs checked: ${state.songsChecked}. With lyrics already: ${state.songsRead}. Files not found in your music folder: ${state.serverAsked}.")
            // A zero count leaves this line out entirely.
            if (state.lrclibAsked > 0) {
                add("Found by your server when asked, usually its lyrics plugin, which wrote the file itself: ${state.lrclibAsked}.")
            }
            if (state.finished) {
                add("Stopped before the end: ${state.lrclibFound} songs were not looked up on lrclib.net.")
            }
        }

    fun repairSummaryLines(state: LibraryDoctorScanState): List<String> =
        buildList {
            add("Songs with line-by-line lyrics asked again: ${state.fixedCount}. Word-by-word now: ${state.skippedCount}. Still line by line: ${state.failedCount}.")
            add("Word-by-word already: ${state.duplicateCount}. Without lyrics (Find Missing Lyrics is for these): ${state.invalidCount}. Files not found in your music folder: ${state.retryCount}.")
            if (state.missingCount > 0) {
                add("Your server did not answer for ${state.missingCount} songs.")
            }
            // Needs both conditions. For example, fixedCount 5 with skippedCount 0 adds the plugin
            // hint, but 5 with 1 does not.
            if (state.fixedCount > 0 && state.skippedCount == 0) {
                add(
                    "Nothing changed. Your server needs a lyrics plugin that saves " +
                        "word-by-word lyrics, placed before .lrc in its LyricsPriority.",
                )
            }
            if (state.finished) {
                add("Stopped before the end: ${state.progress} songs were not asked.")
            }
        }
}
