/*
 * Turns a flow of desktop settings into a flow carrying only each value's playback speed setting.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlaybackSpeedSetting
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSpeedFlow(private val source: Flow<DesktopSettings>) : Flow<PlaybackSpeedSetting> {
    override suspend fun collect(
        collector: FlowCollector<PlaybackSpeedSetting>,
    ) {
        // Each settings emission yields one value, even when the speed is unchanged.
        source.collect { settings -> collector.emit(settings.playback.playbackParams) }
    }
}
