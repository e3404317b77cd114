/*
 * Maps the current stored downloads to tracks and hands them to the view model's backfill service,
 * returning its value, or any thrown failure, as a Result.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DownloadMapper
import kotlinx.coroutines.CoroutineScope

internal class DownloadsBackfillStep(private val viewModel: DesktopViewModel) :
    suspend (CoroutineScope) -> Result<Int> {

    override suspend fun invoke(scope: CoroutineScope): Result<Int> = runCatching {
        viewModel.backfillService().backfill(
            viewModel.downloadStore().downloads().value.map { d -> DownloadMapper.toTrack(d) },
        )
    }
}
