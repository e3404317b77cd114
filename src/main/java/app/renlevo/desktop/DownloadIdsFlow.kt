package app.renlevo.desktop

import app.renlevo.desktop.data.DownloadRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream list of download records to the set of their track ids.
 */
class DownloadIdsFlow(
    private val upstream: Flow<List<DownloadRecord>>,
) : Flow<Set<String>> {
    /**
     * Duplicate track ids across records collapse into one entry; an empty list emits an empty
     * set.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) =
        upstream.collect(DownloadIdsCollector(collector))
}
