/*
 * A suspend block that saves a time display mode into the settings store's nowPlayingTimeDisplay.
 */
package app.renlevo.desktop

import app.renlevo.android.model.TimeDisplayMode
import kotlinx.coroutines.CoroutineScope

private class SourceUpdateCoroutine(
    private val viewModel: DesktopViewModel,
    private val mode: TimeDisplayMode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.settingsStore.update {
            // The saved value is the name of mode.toggled(), not of mode, and copy leaves every
            // other setting unchanged.
            it.copy(
                nowPlayingTimeDisplay = mode.toggled().name,
            )
        }
    }
}
