/*
 * Reads one track's play count from the server API as a no-argument suspend function.
 */
package app.renlevo.desktop

import app.renlevo.android.api.Blocking
import kotlinx.coroutines.CoroutineScope

class FetchTrackPlayCount(
    private val scope: CoroutineScope,
    private val appController: AppController,
    private val trackId: String
) : suspend () -> Long? {
    override suspend fun invoke(): Long? = fetchPlayCountFromApi()
    suspend fun fetchPlayCountFromApi(): Long? {
        // While Blocking reports blocked, no request is sent and null is returned.
        if (Blocking.isBlocked()) return null
        return scope.runCatching {
            appController.apiClient()?.loadTrack(trackId)?.playCount?.toLong()
        }.getOrNull()
    }
}
