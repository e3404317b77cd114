/*
 * Finds a library track for an artist and title. The search query uses only the trimmed title, and
 * the artist is applied afterwards when choosing among the candidates.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track
import app.renlevo.android.model.ArtistTitleMatcher

internal class TrackByTitleLookup(
    private val api: SubsonicApi,
    private val viewModel: DesktopViewModel,
) : suspend (String, String) -> Track? {
    /**
     * Search errors are not caught here and reach the caller.
     */
    override suspend operator fun invoke(artist: String, title: String): Track? {
        val query: String = ArtistTitleMatcher.trimOrEmpty(title)
        val candidates: List<Track> = api.searchTracks(query, musicFolderIds = viewModel.sourceTracks())
        return ArtistTitleMatcher.findTrack(candidates, title, artist)
    }
}
