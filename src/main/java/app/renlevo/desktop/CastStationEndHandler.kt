/*
 * Coroutine block that handles the end of radio playback at one index: it first asks the
 * controller to advance the radio.
 */
package app.renlevo.desktop

import app.renlevo.desktop.AppController.PlaybackState
import app.renlevo.desktop.player.RadioPlayback
import kotlinx.coroutines.CoroutineScope

internal class CastStationEndHandler(
    private val appController: AppController,
    private val state: PlaybackState,
    private val box: RadioPlayback,
    private val remote: String,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Example: with index 4, if advancing fails and the current index is still 4, playback is
        // marked ended, the artist searcher is cleared of busy and local playback stops; if
        // another index is current, nothing changes.
        if (!appController.tryAdvanceRadio(PlaybackState.device(state), box, remote, index) &&
            appController.currentIndexRef().get() == index
        ) {
            appController.setPlaybackEnded(true)
            appController.artistSearcher().setBusy(false)
            appController.playbackCoordinator().stopLocal()
        }
    }
}
