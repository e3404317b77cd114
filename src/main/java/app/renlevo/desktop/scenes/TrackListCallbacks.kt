package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Callback holders for track list actions.
 * All default to null; set them externally to observe track list events.
 */
object TrackListCallbacks {

    /**
     * Null means no listener is attached, so callers must null-check before invoking.
     */
    var onPlayTracks: ((List<Track>) -> Unit)? = null

    var onQueueTracks: ((List<Track>) -> Unit)? = null

    var onAddToPlaylistTracks: ((List<Track>) -> Unit)? = null

    var onRemoveTracks: ((List<Track>) -> Unit)? = null

    var onTrackIndexed: ((List<Track>, Int) -> Unit)? = null
}
