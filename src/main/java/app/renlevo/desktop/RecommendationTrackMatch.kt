/*
 * Matches one recommendation against the library. It searches by the trimmed title, then picks the
 * candidate that matches the title and the recommendation's artist name. Any error thrown along
 * the way is returned as a failed Result instead of propagating.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.ListenBrainzRecommendation
import app.renlevo.android.model.Track
import app.renlevo.android.model.ArtistTitleMatcher

internal class RecommendationTrackMatch(
    private val api: SubsonicApi,
    private val title: String,
    private val viewModel: DesktopViewModel,
    private val enriched: ListenBrainzRecommendation,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Result<Track?> {
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): Result<Track?> = runCatching {
        val query: String = ArtistTitleMatcher.trimOrEmpty(title)
        val candidates: List<Track> = api.searchTracks(query, musicFolderIds = viewModel.sourceTracks())
        ArtistTitleMatcher.findTrack(candidates, title, enriched.artistName)
    }
}
