/*
 * Forwards each emitted playback speed setting to the controller's settings sink, in arrival
 * order.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlaybackSpeedSetting
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSpeedApplier(private val app: AppController) : FlowCollector<PlaybackSpeedSetting> {
    override suspend fun emit(value: PlaybackSpeedSetting) {
        app.settingsSink.applySpeedSetting(value)
    }
}
