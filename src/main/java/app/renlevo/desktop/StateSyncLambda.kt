/*
 * Follows the same flow as saveSettingsAsync: it merges the snapshot with the current settings in
 * the dark state and replaces the store's contents with the result.
 */
package app.renlevo.desktop

import androidx.compose.runtime.State
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot

internal suspend fun DesktopViewModel.saveSettingsFromStateAsync(settings: DesktopSettingsSnapshot, dark: State<DesktopSettings>) {
    val store = settingsStore()
    store.replace(settings.fromState(readSettingsSource(dark)))
}
