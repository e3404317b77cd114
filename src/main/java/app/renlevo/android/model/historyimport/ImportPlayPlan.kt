package app.renlevo.android.model.historyimport

import kotlin.math.roundToInt

/** Counts for a planned import, with the plays to send and the songs left unmatched. */
data class ImportPlayPlan(
    val totalPlays: Int = 0,
    val matchedPlays: Int = 0,
    val alreadyImported: Int = 0,
    val alreadyOnServer: Int = 0,
    val duplicatesInExport: Int = 0,
    val toSend: List<PlannedScrobble> = emptyList(),
    val unmatched: List<UnmatchedSong> = emptyList(),
) {
    /**
     * 2 matched of 3 gives 66.7, shown as 67; no plays gives 0 instead of dividing by zero.
     */
    val matchPercent: Int
        get() = if (totalPlays == 0) 0 else (matchedPlays * 100.0 / totalPlays).roundToInt()
}
