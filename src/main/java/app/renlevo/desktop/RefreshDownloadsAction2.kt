/*
 * Builds a suspending coroutine block that reloads the view model's download records.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class RefreshDownloadsAction2(
    private val viewModel: DesktopViewModel
) {
    val event: suspend CoroutineScope.() -> Unit = {
        viewModel.downloads().loadRecords()
    }
}
