/*
 * Loads the resume point saved for a playlist, keyed by the playlist's id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import app.renlevo.desktop.data.ResumePoint
import kotlinx.coroutines.CoroutineScope

class PlaylistResumeFetch(val scope: CoroutineScope, val viewModel: DesktopViewModel, val playlist: Playlist) {
    /**
     * A failed load yields null instead of throwing.
     */
    suspend fun execute(): ResumePoint? { return runCatching { viewModel.resumeStore.loadPoint(playlist.id) }.getOrNull() }
}
