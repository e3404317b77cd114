/*
 * Suspend action that deletes the stored download for one track, looked up by its id; the scope is
 * ignored.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class RemoveDownloadAction(
    private val appController: AppController,
    private val track: Track,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        appController.downloads().deleteDownload(track.id)
    }
}
