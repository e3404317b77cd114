/*
 * Handles playback state changes: it does nothing while scrubbing, refreshes the queue, then shows
 * a notification unless the scrobbler says to skip.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

private class PlayerChangedCollector(
    private val controller: AppController,
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        if (controller.player.isScrubbing()) return
        controller.queueManager.refresh()
        // The queue refresh above still runs when this returns early.
        if (controller.scrobbler.shouldSkip()) return
        controller.notifier.show(value.isPlaying)
    }
}
