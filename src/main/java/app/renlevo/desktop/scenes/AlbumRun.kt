package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * A named run of album tracks.
 */
data class AlbumRun(val name: String, val entries: List<Entry>) {
    /** One track of a run, with its list index. */
    data class Entry(val index: Int, val track: Track)
}
