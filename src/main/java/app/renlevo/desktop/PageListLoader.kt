/*
 * Returns the view model's list entries for the kind fixed at construction.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class PageListLoader(
    private val viewModel: DesktopViewModel,
    private val kind: String,
) {
    /**
     * The kind is always the constructor value, so a separate loader is needed for each kind.
     */
    suspend fun loadList(scope: CoroutineScope): List<DesktopViewModel.ListEntry> =
        viewModel.listEntries(kind)
}
