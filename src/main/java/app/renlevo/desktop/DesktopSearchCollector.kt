/*
 * Passes every emitted Boolean straight to appController.applyDesktopSearch, once per value, with
 * no filtering.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class DesktopSearchCollector(
    private val appController: AppController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        appController.applyDesktopSearch(value)
    }
}
