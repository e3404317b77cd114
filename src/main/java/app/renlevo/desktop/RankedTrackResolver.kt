/*
 * Resolves one Last.fm ranked track to a library Track through the view model and the given
 * Subsonic API. It returns both as a pair so the caller keeps the match, and the Track side may be
 * null.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.LastFmRankedTrack
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class RankedTrackResolver(
    private val ranked: LastFmRankedTrack,
    private val viewModel: DesktopViewModel,
    private val api: SubsonicApi,
) : suspend (CoroutineScope) -> Pair<LastFmRankedTrack, Track?> {
        override suspend fun invoke(scope: CoroutineScope): Pair<LastFmRankedTrack, Track?> =
        ranked to viewModel.resolveTrackFor(api, ranked)
}
