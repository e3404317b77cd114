package app.renlevo.desktop

import app.renlevo.desktop.data.NetworkReading

import kotlinx.coroutines.flow.FlowCollector

/** Emits the online flag of each received [NetworkReading] to [collector]. */
class MappedBooleanCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<NetworkReading> {
    /**
     * Every reading is forwarded in order, including repeats of the same flag.
     */
    override suspend fun emit(value: NetworkReading) { collector.emit(value.isOnline) }
}
