package app.renlevo.android.api.peer

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track

/**
 * The queue a Send-To receiver plays: the source's payload resolved to
 * [Track]s, with the playhead translated into local time.
 */
data class SendToPlan(
    val tracks: List<Track>,
    val startIndex: Int,
    /** Local-clock position to start at: where the source's playhead stood,
     *  advanced for wall time elapsed since receipt when the source was playing. */
    val positionMs: Long,
    val shuffle: Boolean,
    val repeatMode: RepeatMode,
)
