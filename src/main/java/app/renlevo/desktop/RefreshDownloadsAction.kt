/*
 * A suspend action that asks the controller's downloads object to load its records.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class RefreshDownloadsAction(
    private val controller: DesktopViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = controller.downloads().loadRecords()
}
