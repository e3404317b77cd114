/*
 * Saves a chosen sort mode in the settings store by copying its value into the sortSource field of
 * the current settings.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SortMode
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

/** Stores the chosen sort source in the settings. */
internal suspend fun CoroutineScope.runOn(appController: AppController, source: SortMode) {
    appController.settingsStore.update { it.applySource(source) }
}

private fun DesktopSettings.applySource(source: SortMode): DesktopSettings = copy(sortSource = source.value)
