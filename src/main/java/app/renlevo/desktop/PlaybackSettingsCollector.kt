/*
 * Reduces each settings value to a pair of flags sent downstream: offlineOnly first, then
 * playback.enabled.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSettingsCollector(
    private val collector: FlowCollector<Pair<Boolean, Boolean>>
) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) =
        collector.emit(Pair(value.offlineOnly, value.playback.enabled))
}
