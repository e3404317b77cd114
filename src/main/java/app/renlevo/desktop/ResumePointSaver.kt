/*
 * Saves a resume point for each playback state it collects, but only after a chain of early
 * returns. A blocked auth state, missing server credentials, resume disabled in settings, a state
 * that is not playing or an empty queue each skip the save. A saved point records server, user,
 * queue index, position, queue size, save time, shuffle and the current track id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.IndexFinder
import app.renlevo.desktop.data.ResumePoint
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ResumePointSaver(
    private val appController: AppController,
    private val scope: CoroutineScope,
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        if (appController.authState.isBlocked) return
        val (server, user) = appController.serverCredentials ?: return
        val settings = appController.settingsHolder.flow.value
        val playbackSettings = settings.playback
        if (!playbackSettings.isResumeEnabled()) {
            return
        }
        if (!value.isPlaying || value.queue.isEmpty()) return

        val pinnedIds = appController.pinnedIds
        val trackIds = value.queue.map { it.id }
        val firstMissingIndex = IndexFinder.findFirstMissingIndex(pinnedIds, trackIds)

        // A result of exactly 0 skips the save, while null or any other index is stored as
        // firstMissingIndex.
        if (firstMissingIndex != null && firstMissingIndex == 0) return

        // runCatching swallows any exception thrown by savePoint, so a failed write does not
        // propagate into the collecting flow.
        runCatching {
            appController.resumeStore.savePoint(
                ResumePoint(
                    serverBaseUrl = server,
                    userName = user,
                    index = value.index,
                    positionMs = value.positionMs,
                    queueSize = value.queue.size,
                    savedAtMs = System.currentTimeMillis(),
                    firstMissingIndex = firstMissingIndex,
                    trackId = value.queue.getOrNull(value.index)?.id,
                    shuffleEnabled = value.isShuffleEnabled,
                )
            )
        }
    }
}
