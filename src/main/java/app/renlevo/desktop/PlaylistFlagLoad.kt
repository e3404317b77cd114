/*
 * Loads a flag in the background and writes it into the given Compose state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState

// region background-tasks
internal suspend fun DesktopViewModel.loadPlaylistFlag(state: MutableState<Boolean>) {
    writeFlagValue(state, loadFlag())
}
// endregion
