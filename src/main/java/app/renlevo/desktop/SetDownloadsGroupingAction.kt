/*
 * A suspend action that saves a library filter as the downloads grouping setting by updating the
 * controller's settings store.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.LibraryFilter
import kotlinx.coroutines.CoroutineScope

class SetDownloadsGroupingAction(
    private val controller: DesktopViewModel,
    private val quality: LibraryFilter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { controller.settingsStore().update { withQuality(quality, it) } }

    /**
     * Stores the filter's name string in downloadsGrouping rather than the filter itself.
     */
    private fun withQuality(quality: LibraryFilter, s: DesktopSettings): DesktopSettings =
        s.copy(downloadsGrouping = quality.name)
}
