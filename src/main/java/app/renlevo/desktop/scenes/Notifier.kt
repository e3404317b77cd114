/*
 * Keeps at most one toast in Compose state and builds its text and icon for queue, playlist and
 * change events. Each show replaces the previous message with a new id, so the same text shown
 * twice still makes two unequal messages; clear empties it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.vector.ImageVector

import app.renlevo.android.model.PlaylistListUtils

/** Holds the active toast and exposes a tiny typed helper API so callers
 *  don't have to know `ToastMessage` constructor mechanics. */
class Notifier {
    /**
     * Held in mutableStateOf, so Compose code reading current recomposes when it changes.
     */
    private val messageState = mutableStateOf<ToastMessage?>(null)
    private var nextId = 0L

    val current: ToastMessage? get() = messageState.value

    private fun setMessage(message: ToastMessage?) {
        messageState.value = message
    }

    fun show(text: String, icon: ImageVector = Icons.Filled.CheckCircle) {
        setMessage(ToastMessage(nextId++, text, icon))
    }

    fun showQueueMode(count: Int, mode: QueueMode) {
        val text = ToastTextFormatter.formatAddedMessage(count, mode)
        val icon = when (mode) {
            QueueMode.QUEUE -> Icons.AutoMirrored.Filled.PlaylistAdd
            QueueMode.PLAY_NEXT -> Icons.AutoMirrored.Filled.PlaylistPlay
            QueueMode.PLAYLIST -> Icons.AutoMirrored.Filled.QueueMusic
        }
        show(text, icon)
    }

    fun showAddedToPlaylists(count: Int, playlists: Int) {
        // Zero or one playlist uses the singular playlist wording; playlists = 3 with count = 47
        // gives "Added 47 songs to 3 playlists".
        if (playlists <= 1) {
            showQueueMode(count, QueueMode.PLAYLIST)
        } else {
            show(
                ToastTextFormatter.formatPlaylistMessage(count, playlists),
                Icons.AutoMirrored.Filled.QueueMusic,
            )
        }
    }

    fun showChange(delta: Int, count: Int) {
        // A null description shows nothing and leaves the current toast as it is; a zero or
        // negative delta gets the removal icon.
        val text = PlaylistListUtils.describeChange(delta, count) ?: return
        show(text, if (delta > 0) Icons.AutoMirrored.Filled.QueueMusic else Icons.Outlined.RemoveCircleOutline)
    }

    fun clear() {
        setMessage(null)
    }
}

/** The toasts' state that `rememberToastHostState` gives, under the name its callers give it. */
typealias ToastHostState = Notifier
