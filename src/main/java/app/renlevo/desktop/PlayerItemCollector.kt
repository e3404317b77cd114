/*
 * Receives player items and has the view model's queue restorer restore the queue after a
 * relaunch, unless the playback controller reports an active pre-delay.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlayerItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerItemCollector(
    private val viewModel: DesktopViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<PlayerItem> {
    override suspend fun emit(value: PlayerItem) {
        emitItem(value)
    }

    suspend fun emitItem(value: PlayerItem) {
        // Items arriving while the pre-delay is active are ignored.
        if (viewModel.playbackController().isPreDelayActive()) return

        // Any throwable from the restore is caught and the result discarded, so it never reaches
        // the collecting flow.
        scope.runCatching {
            viewModel.queueRestorer().restoreQueueAfterRelaunch(value)
        }
    }
}
