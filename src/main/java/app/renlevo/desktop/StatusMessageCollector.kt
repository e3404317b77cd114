/*
 * Shows every status string from the flow through Notifier with the same CloudOff icon, whatever
 * the message text is.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import app.renlevo.desktop.scenes.Notifier
import kotlinx.coroutines.flow.FlowCollector

private class StatusMessageCollector(private val notifier: Notifier) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        notifier.show(value, Icons.Filled.CloudOff)
    }

}
