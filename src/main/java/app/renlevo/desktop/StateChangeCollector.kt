package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

private class StateChangeCollector(private val appController: AppController) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    /**
     * The triple's values are ignored; each emission refreshes downloads unless the record list is
     * empty.
     */
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        // Refresh downloads on any change of these states, as long as records exist.
        if (appController.downloadRecords.value.isNotEmpty()) {
            appController.refreshDownloads()
        }
    }
}
