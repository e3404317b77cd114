/*
 * On each emitted signal, applies the view model's pending text unless it is blank; the boolean
 * value itself is ignored.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class NonBlankSaver(private val vm: DesktopViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val text = vm.pendingText.value
        if (text.isNotBlank()) {
            vm.applyText(text)
        }
    }
}
