/*
 * A suspend action that asks the controller to stop radio playback, but only when the player read
 * from the given state reports radio.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.CoroutineScope

class PlayerStopCheckAction(
    private val controller: DesktopViewModel,
    private val state: State<DesktopPlaybackState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (readPlayer(state).hasRadio()) controller.stopRadioPlayback()
    }
}
