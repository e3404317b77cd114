/*
 * Receives lyrics refresh events and writes them into Compose state, clearing the loading flag,
 * but only when they belong to the track the player is on now.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.LyricsRepository
import app.renlevo.android.model.Lyrics
import app.renlevo.desktop.player.PlayerController
import kotlinx.coroutines.flow.FlowCollector

internal class LyricsCollector(
    private val player: PlayerController,
    private val lyrics: MutableState<Lyrics>,
    private val loading: MutableState<Boolean>,
) : FlowCollector<LyricsRepository.Refreshed> {
    override suspend fun emit(value: LyricsRepository.Refreshed) {
        // Events for a track that is no longer current are dropped, and the loading flag stays as
        // it was.
        if (value.trackId == player.state.value.currentTrack?.id) {
            lyrics.value = value.lyrics
            loading.value = false
        }
    }
}
