package app.renlevo.desktop.tui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each line it collects on the controller's status as trouble.
 */
internal class Reporter(private val controller: TuiController) : FlowCollector<String> {
    /**
     * Every collected line is shown as trouble, whatever its content.
     */
    override suspend fun emit(value: String) {
        controller.showStatus(value, MessageLog.EntryKind.TROUBLE)
    }
}
