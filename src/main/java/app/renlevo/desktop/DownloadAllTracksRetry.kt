/*
 * Deletes each file in the planner outcome's deleteFiles through the view model's downloads, one
 * at a time; the scope is unused.
 */
package app.renlevo.desktop

import app.renlevo.android.model.DependencyPlanner
import kotlinx.coroutines.CoroutineScope

internal class DownloadAllTracksRetry(
    private val outcome: DependencyPlanner.Outcome,
    private val viewModel: DesktopViewModel,
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
        // runCatching swallows each failure, so one failed deletion does not stop the rest.
        outcome.deleteFiles.forEach { runCatching { viewModel.downloads().deleteDownload(it) } }
    }
}
