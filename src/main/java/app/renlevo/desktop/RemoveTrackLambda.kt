/*
 * Suspending function value that removes the stored metadata correction for the captured track,
 * looked up by the track's id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class RemoveTrackLambda(
    private val controller: AppController,
    private val track: Track,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        controller.metadataCorrectionStore.remove(track.id)
    }
}
