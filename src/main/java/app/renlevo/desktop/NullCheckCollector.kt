/*
 * Reports downstream whether each batch progress value is present, emitting true when it is
 * non-null.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.BatchProgress
import kotlinx.coroutines.flow.FlowCollector

class NullCheckCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<BatchProgress?> {
    override suspend fun emit(value: BatchProgress?) = collector.emit(value != null)
}
