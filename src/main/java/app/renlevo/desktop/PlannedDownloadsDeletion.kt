/*
 * Walks the planner outcome's deleteFiles and removes each one through the view model's downloads;
 * the scope goes unused.
 */
package app.renlevo.desktop

import app.renlevo.android.model.DependencyPlanner
import kotlinx.coroutines.CoroutineScope

internal class PlannedDownloadsDeletion(
    private val outcome: DependencyPlanner.Outcome,
    private val viewModel: DesktopViewModel,
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
        // Each deletion is wrapped on its own, so an error skips only that file.
        outcome.deleteFiles.forEach { runCatching { viewModel.downloads().deleteDownload(it) } }
    }
}
