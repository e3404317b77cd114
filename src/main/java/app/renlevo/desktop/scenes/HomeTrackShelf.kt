package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * One titled shelf of track tiles on the Home screen, with an optional source line.
 */
internal data class HomeTrackShelf(
    val title: String,
    val tracks: List<Track>,
    /** Null when the shelf has no source line. */
    val source: String?,
)
