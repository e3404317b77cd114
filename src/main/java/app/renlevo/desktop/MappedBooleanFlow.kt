package app.renlevo.desktop

import app.renlevo.desktop.data.NetworkReading

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [NetworkReading] of [source] to its online flag. */
internal class MappedBooleanFlow(
    private val source: Flow<NetworkReading>
) : Flow<Boolean> {
    /**
     * Each collector gets its own collection of source; nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(MappedBooleanCollector(collector))
    }
}
