/*
 * Turns each emitted list of download records into a set of track ids for the wrapped collector.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DownloadRecord
import kotlinx.coroutines.flow.FlowCollector

class DownloadIdsCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<List<DownloadRecord>> {
    /**
     * Duplicate track ids collapse into one entry, and an empty list emits an empty set.
     */
    override suspend fun emit(value: List<DownloadRecord>) =
        collector.emit(value.map { it.trackId }.toSet())
}
