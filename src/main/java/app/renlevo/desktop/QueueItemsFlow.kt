/*
 * Projects each desktop settings value onto its pinnedTags list, so collectors receive one list
 * for every settings update, even when the tags are unchanged.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QueueItemsFlow(private val flow: Flow<DesktopSettings>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(object : FlowCollector<DesktopSettings> {
            override suspend fun emit(value: DesktopSettings) {
                collector.emit(value.pinnedTags)
            }
        })
    }
}
