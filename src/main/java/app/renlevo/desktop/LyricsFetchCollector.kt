/*
 * Collects refreshed lyrics from a flow into Compose state. emit hands each value to
 * onLyricsFetched, which applies it only when its trackId matches the player's current track.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.LyricsRepository
import app.renlevo.android.model.Lyrics
import kotlinx.coroutines.flow.FlowCollector

private class LyricsFetchCollector(
    private val viewModel: DesktopViewModel,
    private val lyricsState: MutableState<Lyrics>,
    private val loadingState: MutableState<Boolean>,
) : FlowCollector<LyricsRepository.Refreshed> {
    override suspend fun emit(value: LyricsRepository.Refreshed) {
        onLyricsFetched(value)
    }

    // Only applies lyrics that belong to the track that is still playing.
    fun onLyricsFetched(refreshed: LyricsRepository.Refreshed) {
        // A result for a track that is no longer current is dropped and leaves loading unchanged.
        if (refreshed.trackId == viewModel.player.playbackState.value.currentTrack?.id) {
            lyricsState.value = refreshed.lyrics
            // The lyrics are set before loading is cleared.
            loadingState.value = false
        }
    }
}
