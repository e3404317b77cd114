package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.SettingEntry

/**
 * Builds the playback-speed [SettingEntry] from the view model's settings, remembered per view
 * model. The selected speed is handed over as a derived state.
 */
@Composable
internal fun rememberPlaybackSpeedPanel(viewModel: DesktopViewModel): SettingEntry {
    val settings: State<DesktopSettings> = viewModel.settingsStore.state.collectAsState()
    // Readers recompose only when the speed changes, not on other settings updates.
    val playbackSpeedSetting = remember(viewModel) {
        derivedStateOf { settings.value.playback.playbackParams }
    }
    // Built once per view model; it reads the speed through the State, so it stays current without
    // rebuilding.
    return remember(viewModel) {
        SettingEntry(
            setting = playbackSpeedSetting,
            note = viewModel::playbackSpeedNote,
            write = viewModel::setPlaybackSpeed,
        )
    }
}
