/*
 * Maps each DesktopSettings value to its desktopSearch Boolean and emits it downstream, with no
 * deduplication of repeated values.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

class SearchStateMapper(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) {
        collector.emit(value.desktopSearch)
    }
}
