/*
 * Loads the resume point saved for an album, keyed by the album's id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.desktop.data.ResumePoint
import kotlinx.coroutines.CoroutineScope

class AlbumResumeFetch(val scope: CoroutineScope, val viewModel: DesktopViewModel, val album: Album) {
    /**
     * Any failure while loading is turned into null.
     */
    suspend fun execute(): ResumePoint? { return runCatching { viewModel.resumeStore.loadPoint(album.id) }.getOrNull() }
}
