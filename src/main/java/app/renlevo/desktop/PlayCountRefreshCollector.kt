/*
 * Refreshes the current track through the controller whenever a settings-and-flag pair arrives;
 * only the arrival matters, not the pair's contents.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MyPlayCountSource
import kotlinx.coroutines.flow.FlowCollector

internal class PlayCountRefreshCollector(
    private val controller: AppController,
) : FlowCollector<Pair<Pair<Boolean, MyPlayCountSource>, Boolean>> {
    override suspend fun emit(value: Pair<Pair<Boolean, MyPlayCountSource>, Boolean>) {
        // The current track is read at emit time, so the refresh uses the latest player state.
        controller.updateCurrentTrack(
            controller.player.playerState.value.currentTrack
        )
    }
}
