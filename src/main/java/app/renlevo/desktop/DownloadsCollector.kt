/*
 * Marks downloads as loaded on the controller for every emitted list of download records, whatever
 * the list holds.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DownloadRecord
import kotlinx.coroutines.flow.FlowCollector

class DownloadsCollector(private val app: AppController) : FlowCollector<List<DownloadRecord>> {
    override suspend fun emit(value: List<DownloadRecord>) {
        AppController.markLoaded(app, "downloads")
    }
}
