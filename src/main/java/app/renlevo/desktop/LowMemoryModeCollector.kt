package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

import kotlinx.coroutines.flow.FlowCollector

/** Emits the low-memory flag of each received [DesktopSettings] to [collector]. */
class LowMemoryModeCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<DesktopSettings> {
    /**
     * Every settings value is forwarded, so equal flags are emitted again.
     */
    override suspend fun emit(value: DesktopSettings) { collector.emit(value.lowMemoryMode) }
}
