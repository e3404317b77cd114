package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Triggers a cover refresh for every non-null value collected. */
private class StringValueCollector(
    private val appController: AppController,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) = onValueChanged(value)

    suspend fun onValueChanged(value: String?) {
        // Each non-null emission refreshes, even a repeated value; null does nothing.
        if (value != null) appController.coverRefresher.refresh()
    }
}
