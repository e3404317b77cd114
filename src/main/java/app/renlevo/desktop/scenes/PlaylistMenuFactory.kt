/*
 * Builds two optional track context-menu items whose visibility and actions come from replaceable
 * function fields, which by default hide both items. "Song Path to…" hands the track to
 * onTrackPath, while "Song Path to Here" resolves it first. Both items run onDismiss after their
 * callback.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PlaybackTransition
import app.renlevo.android.model.Track

/**
 * Builds the song-path context-menu items.
 */
object PlaylistMenuFactory {

    @Volatile var onTrackPath: (Track) -> Unit = {}

    @Volatile var isPathVisible: (String) -> Boolean = { false }   // trackId
    @Volatile var isHereVisible: (String) -> Boolean = { false }   // trackId
    @Volatile var trackResolver: (Track) -> PlaybackTransition? = { null }
    @Volatile var onResolved: (PlaybackTransition) -> Unit = {}

    /** Creates the Song Path menu item (if applicable). */
    fun createSongPathItem(track: Track, onDismiss: (() -> Unit)? = null): MenuEntry.Item? {
        if (!isPathVisible(track.id)) return null
        return MenuEntry.Item("Song Path to…") {
            notifyTrackSelected(track, onDismiss)
        }
    }

    /** Creates the Song Path to Here item (if applicable). */
    fun createSongPathHereItem(track: Track, onDismiss: (() -> Unit)? = null): MenuEntry.Item? {
        if (!isHereVisible(track.id)) return null
        return MenuEntry.Item("Song Path to Here") {
            resolveAndNotify(track, onDismiss)
        }
    }

    private fun notifyTrackSelected(track: Track, onDismiss: (() -> Unit)?) {
        onTrackPath(track)
        onDismiss?.invoke()
    }

    private fun resolveAndNotify(track: Track, onDismiss: (() -> Unit)?) {
        // A null resolution skips onResolved, but the menu is still dismissed.
        trackResolver(track)?.let { onResolved(it) }
        onDismiss?.invoke()
    }
}
