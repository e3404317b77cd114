/*
 * Saves the folders layout flag into the desktop settings store.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

class FoldersLayoutUpdater(val viewModel: DesktopViewModel, val enabled: Boolean) {
    /**
     * Returns a copy with only foldersLayout replaced, so other settings are kept.
     */
    internal fun applyFlag(enabled: Boolean, it: DesktopSettings): DesktopSettings{ return it.copy(foldersLayout = enabled) }
    suspend fun invokeOn(scope: CoroutineScope) {
        viewModel.settingsStore.update { applyFlag(enabled, it) }
    }
}
