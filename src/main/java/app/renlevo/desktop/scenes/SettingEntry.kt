package app.renlevo.desktop.scenes

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.model.PlaybackSpeedSetting
import app.renlevo.android.model.PlaybackSpeedUtil

/**
 * A playback-speed setting entry: the current [setting], a [note] and the
 * [write] callback, plus the locally selected [PlayerLayout] in [mode].
 */
class SettingEntry(
    val setting: State<PlaybackSpeedSetting>,
    val note: () -> String,
    val write: (PlaybackSpeedSetting) -> Unit,
) {
    /**
     * Rebuilt on every read from setting.value, so the label follows speed changes.
     */
    val speedLabel: String
        get() = PlaybackSpeedUtil.withSpeedLabel("Playback Speed", setting.value.speed)

    /**
     * Starts null, meaning no layout selected. Held in Compose state so readers recompose on
     * change.
     */
    private val valueState = mutableStateOf<PlayerLayout?>(null)
    val mode: PlayerLayout? get() = valueState.value

    fun setMode(value: PlayerLayout?) {
        valueState.value = value
    }

    /**
     * Unlike setMode, this can never clear the mode back to null.
     */
    fun onModeChanged(newMode: PlayerLayout) {
        setMode(newMode)
    }
}
