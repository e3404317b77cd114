package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.RecordedPlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves all [plays] to server tracks concurrently via [RecordedPlayMatcher], one async job
 * per play in [scope], and waits for all of them (results stay index-aligned with [plays]).
 */
class ShadowResolveAll {

    /**
     * An empty plays list gives an empty result. awaitAll rethrows the first failure, so one
     * failed match fails the whole call.
     */
    suspend fun runSuspend(
        plays: List<RecordedPlay>,
        api: SubsonicApi,
        viewModel: DesktopViewModel,
        scope: CoroutineScope,
    ): List<Track?> =
        plays.map { play ->
            scope.async {
                RecordedPlayMatcher(api, play, viewModel)()
            }
        }.awaitAll()
}
