/*
 * A suspend action that deletes one downloaded item, identified by its item id, through the
 * controller's downloads object.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.DownloadedItem
import kotlinx.coroutines.CoroutineScope

class RemoveDownloadAction2(
    private val controller: DesktopViewModel,
    private val download: DownloadedItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = controller.downloads().deleteDownload(download.itemId)
}
