/*
 * Flips the pinned-playlists-collapsed setting through the settings store as a coroutine block.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

internal class ToggleFlagLambda(
    private val controller: AppController,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns a copy with only that flag inverted, leaving the other settings as they were.
     */
    private fun toggleCollapsed(s: DesktopSettings): DesktopSettings =
        s.copy(pinnedPlaylistsCollapsed = !s.pinnedPlaylistsCollapsed)

    override suspend fun invoke(scope: CoroutineScope) {
        controller.settingsStore.update(::toggleCollapsed)
    }
}
