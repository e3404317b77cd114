/*
 * Builds the context menu entries for one playlist, adding Play, Shuffle and Pin only when their
 * callbacks are non-null, so the list may be empty. Each invocation rebuilds the list.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuItem

import app.renlevo.android.model.Playlist

/** Builds the context menu items for a playlist row. */
internal class PlaylistContextMenu(
    private val onPlay: ((Playlist) -> Unit)?,
    private val onShuffle: ((Playlist) -> Unit)?,
    private val onPin: ((Playlist) -> Unit)?,
    private val playlist: Playlist,
    private val pinned: Boolean,
) : () -> List<ContextMenuItem> {

    private fun buildMenuItems(): List<ContextMenuItem> {
        return buildList {
            onPlay?.let { add(ContextMenuItem("Play") { it(playlist) }) }
            onShuffle?.let { add(ContextMenuItem("Shuffle") { it(playlist) }) }
            // The label comes from the pinned flag given at construction, not from the playlist's
            // current state.
            onPin?.let { add(ContextMenuItem(if (pinned) "Unpin" else "Pin to Top") { it(playlist) }) }
        }
    }

    override fun invoke(): List<ContextMenuItem> {
        return buildMenuItems()
    }
}
