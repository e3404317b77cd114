/*
 * Row kinds for a track list: section breaks, disc and work headings, and track entries carrying
 * their queue index and an optional display title.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal sealed interface TrackListRow {
    data object SectionBreak : TrackListRow
    data class TrackEntry(
        val track: Track,
        val queueIndex: Int,
        val displayTitle: String? = null,
    ) : TrackListRow
    data class WorkHeading(val label: String, val tracks: List<Track>) : TrackListRow
    data class DiscHeading(val label: String) : TrackListRow
}
