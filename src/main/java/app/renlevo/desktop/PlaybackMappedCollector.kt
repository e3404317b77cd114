/*
 * Emits each settings value's playback enabled flag downstream, one Boolean per settings emission,
 * with repeats included.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackMappedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) = downstream.emit(value.playback.isEnabled)
}
