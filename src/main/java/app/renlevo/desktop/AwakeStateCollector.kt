/*
 * Forwards each emitted Boolean into appController.awakeState through update, once per value
 * received.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class AwakeStateCollector(
    private val appController: AppController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        appController.awakeState.update(value)
    }
}
