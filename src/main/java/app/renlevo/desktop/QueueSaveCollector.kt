/*
 * Saves the player's queue whenever the collected list emits; the emitted value is ignored, and
 * the current playback state is read instead.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class QueueSaveCollector(private val controller: AppController, private val scope: CoroutineScope) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        val s = controller.player.playbackState.value
        // Nothing is saved for an empty queue, for radio playback, or while the player is
        // restoring.
        if (s.queue.isEmpty() || s.hasRadio) return
        if (controller.player.isRestoring()) return
        // The fourth parameter keeps its default value.
        runCatching { controller.queueFile.saveQueue(s.queue, s.index, s.positionMs, repeatMode = s.repeatMode) }
    }
}
