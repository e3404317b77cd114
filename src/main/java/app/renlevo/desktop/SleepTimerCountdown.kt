/*
 * Sleeps for the given minutes, pauses playback if it is still playing, then clears the
 * controller's timer flag and end time.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SleepTimerCountdown(
    private val minutes: Int,
    private val controller: AppController,
) {
    suspend fun runSleepTimer(scope: CoroutineScope) {
        // Long arithmetic: 30 minutes gives 1,800,000 ms.
        delay(minutes * 60_000L)
        if (controller.playerControls.playbackState.value.isPlaying) {
            controller.playerControls.togglePlayback(false)
        }
        controller.sleepTimerActive.value = false
        controller.sleepTimerEndsAt.value = null
    }
}
