/*
 * Copies each emitted settings snapshot into the controller's settings sink, setting the two
 * playback flags before the bulk apply, then marks settings loaded.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

class SettingsCollector(private val app: AppController) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) {
        app.settingsSink.directPlayback = value.playback.directPlayback
        app.settingsSink.gapless = value.playback.gapless
        app.settingsSink.applySettings(
            value.equalizer,
            value.replayGain,
            value.playback.resumePosition,
            value.jumpLibraryIds,
            value.diagnosticChannels,
            value.crossfade,
            value.playback.volumeStep,
        )
        // This runs only after applySettings returns, so if that throws, settings stay unmarked.
        AppController.markLoaded(app, "settings")
    }
}
