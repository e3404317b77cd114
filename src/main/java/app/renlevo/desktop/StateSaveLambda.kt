/*
 * Builds settings by combining a snapshot with the current value of a Compose state, then replaces
 * the stored settings with the result; both read helpers return that state's value.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot

internal suspend fun DesktopViewModel.saveSettingsAsync(
    snapshot: DesktopSettingsSnapshot,
    state: State<DesktopSettings>,
) {
    val store = settingsStore()
    // The state is read here, when the save runs, not when it was scheduled.
    val settings = snapshot.fromState(readSettingsSource(state))
    store.replace(settings)
}

/** The settings that [state] holds now, read at save time. */
internal fun readSettingsSource(state: State<DesktopSettings>): DesktopSettings = state.value

/**
 * Delegates to readSettingsSource, so both return the same value.
 */
internal fun readSettingsState(state: State<DesktopSettings>): DesktopSettings = readSettingsSource(state)
