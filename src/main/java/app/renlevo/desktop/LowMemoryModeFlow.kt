package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [DesktopSettings] of [source] to its low-memory flag. */
class LowMemoryModeFlow(
    private val source: Flow<DesktopSettings>
) : Flow<Boolean> {
    /**
     * Each collect starts a fresh collection of source, mapping every emission.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LowMemoryModeCollector(collector))
    }
}
