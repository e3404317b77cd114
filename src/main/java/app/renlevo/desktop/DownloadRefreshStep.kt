package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the refresh only for its effect; callers get Unit either way.
 */
internal class DownloadRefreshStep(private val viewModel: DesktopViewModel) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure of the refresh is swallowed.
        runCatching { viewModel.refreshDownloads() }
    }
}
