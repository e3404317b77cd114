package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

private class DownloadsChangeCollector(private val appController: AppController) : FlowCollector<Set<String>> {
    /**
     * The set's contents are ignored; any emission triggers a refresh unless no records exist.
     */
    override suspend fun emit(value: Set<String>) {
        // Refresh downloads whenever the downloaded id set changes, as long as records exist.
        if (appController.downloadRecords.value.isNotEmpty()) {
            appController.refreshDownloads()
        }
    }
}
