/*
 * Exposes the desktopSearch flag of each DesktopSettings from source as a Boolean flow, wrapping
 * the downstream collector in SearchStateMapper on every collect.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchStateFlow(
    private val source: Flow<DesktopSettings>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SearchStateMapper(collector))
    }
}
