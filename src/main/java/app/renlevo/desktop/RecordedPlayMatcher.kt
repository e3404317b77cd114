/*
 * Resolves a recorded play to a library track: searches the server with a query built from its
 * title, limited to the owner's library tracks, then picks the candidate matching title and
 * artist.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.ArtistTitleMatcher
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.RecordedPlay

internal class RecordedPlayMatcher(
    private val api: SubsonicApi,
    private val play: RecordedPlay,
    private val owner: DesktopViewModel,
) {
    /**
     * Any thrown error becomes null, the same as finding no match.
     */
    suspend operator fun invoke(): Track? = runCatching {
        val q = ArtistTitleMatcher.buildSearchQuery(play.title)
        // the second search parameter keeps its default
        val candidates = api.searchTracks(q, restrictTo = owner.libraryTracks)
        ArtistTitleMatcher.findTrack(candidates, play.title, play.artist)
    }.getOrNull()
}
