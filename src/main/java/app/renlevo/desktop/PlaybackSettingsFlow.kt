package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps settings to the pair of offline-only and playback-enabled flags.
 */
class PlaybackSettingsFlow(
    private val upstream: Flow<DesktopSettings>
) : Flow<Pair<Boolean, Boolean>> {
    /**
     * Emits on every settings value, so the same pair repeats when only other settings change.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Boolean>>) =
        upstream.collect(PlaybackSettingsCollector(collector))
}
