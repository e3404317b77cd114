package app.renlevo.desktop

import app.renlevo.android.api.link.Logger2
import kotlinx.coroutines.flow.FlowCollector

/**
 * Singleton, so every emission toggles the one process-wide logger instance.
 */
internal object ConnectionStateCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Logger2.setEnabled(value)
    }
}
