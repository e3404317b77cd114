/*
 * Starts playback from a quick-play extra according to its kind. Genre and playlist tracks replace
 * what is playing, an artist's album tracks are added to the queue, and a radio station plays only
 * if one is found. Each track branch returns early, changing nothing, when newTracksOnly leaves no
 * tracks.
 */
package app.renlevo.desktop

import app.renlevo.android.api.QuickPlayResolver
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackFilter
import kotlinx.coroutines.CoroutineScope

internal class QuickPlayStarter(
    private val extra: QuickPlayExtra,
    private val api: SubsonicApi,
    private val viewModel: DesktopViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        when (extra.kind) {
            QuickPlayExtra.Kind.GENRE -> {
                val genreSongs: List<Track> = QuickPlayResolver.fetchTracks(extra, api, viewModel.sourceTracks())
                // The playing track, if there is one, is removed from the genre songs before they
                // are checked and started.
                val currentId: String? = viewModel.playback().state.value.currentTrack?.id
                val fresh: List<Track> = TrackFilter.withoutTrackId(genreSongs, currentId)
                if (viewModel.newTracksOnly(fresh).isEmpty()) return
                // Genre plays have no track source, so the source is cleared, playback is
                // deactivated, and only then is the fresh list started.
                viewModel.setTrackSource(null, emptyList())
                viewModel.playback().setActive(false)
                viewModel.startPlayback(fresh)
            }
            QuickPlayExtra.Kind.RADIO_STATION ->
                QuickPlayResolver.findRadioStation(extra, api)
                    ?.let(viewModel::playRadioStation)
            QuickPlayExtra.Kind.PLAYLIST -> {
                val playlistTracks: List<Track> = QuickPlayResolver.loadTracksByTarget(extra, api)
                if (viewModel.newTracksOnly(playlistTracks).isEmpty()) return
                // The playlist id, tagged with "playlist", is recorded as the source together with
                // its tracks.
                viewModel.setTrackSource(extra.targetId to "playlist", playlistTracks)
                viewModel.playback().setActive(false)
                viewModel.startPlayback(playlistTracks)
            }
            QuickPlayExtra.Kind.ARTIST -> {
                val artistTracks: List<Track> = viewModel.loadArtistAlbums(extra.targetId).tracks
                if (viewModel.newTracksOnly(artistTracks).isEmpty()) return
                viewModel.setTrackSource(null, emptyList())
                // Unlike the genre and playlist branches, artist tracks are appended through
                // enqueueTracks and playback is not deactivated first.
                viewModel.enqueueTracks(artistTracks)
            }
        }
    }
}
