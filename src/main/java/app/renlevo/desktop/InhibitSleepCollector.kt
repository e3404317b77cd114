/*
 * Hands each emitted Boolean to appController.sleepInhibitor.setInhibited, applying the values in
 * the order they arrive.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class InhibitSleepCollector(
    private val appController: AppController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        appController.sleepInhibitor.setInhibited(value)
    }
}
