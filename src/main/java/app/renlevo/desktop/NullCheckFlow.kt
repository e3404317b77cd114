package app.renlevo.desktop

import app.renlevo.desktop.data.BatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow<Boolean> that tells whether each upstream value is non-null.
 */
class NullCheckFlow(
    private val upstream: Flow<BatchProgress?>
) : Flow<Boolean> {
    /**
     * Each collect starts a new collection of upstream; one Boolean per value, repeats not
     * filtered.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NullCheckCollector(collector))
    }
}
