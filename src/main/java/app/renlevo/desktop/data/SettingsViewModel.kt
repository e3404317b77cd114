package app.renlevo.desktop.data

import app.renlevo.android.model.ApplyResult
import app.renlevo.android.model.PlaylistResolver
import app.renlevo.android.model.SettingsSection
import app.renlevo.android.model.summarizeValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Desktop presenter that exposes the resolver's detail and loading state as StateFlows.
 */
class SettingsViewModel(
    store: SettingsStore,
    private val scope: CoroutineScope,
) {
    /**
     * The resolver and export share this one repository.
     */
    private val repository = ChoiceRegistry(store)
    private val client = PlaylistResolver(repository)

    private val mutableDetail = MutableStateFlow<ApplyResult?>(null)
    val detail: StateFlow<ApplyResult?> = mutableDetail.asStateFlow()

    private val mutableLoading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = mutableLoading.asStateFlow()

    // Serializes loadDetail, refresh and sync.
    private val mutex = Mutex()

    /** Resolves a detail screen under the lock. */
    fun loadDetail(id: String) {
        scope.launch {
            mutex.withLock {
                // The lock runs resolves one at a time, so an earlier resolve cannot overwrite a
                // later one that is already running.
                mutableDetail.value = client.resolve(id)
            }
        }
    }

    /** Discards through the resolver, then republishes its state and pending flag. */
    fun refresh() {
        scope.launch {
            mutex.withLock {
                client.flushPending()
                // State and pending are read under the same lock as discard, so no other locked
                // operation can change them in between.
                mutableDetail.value = client.state
                mutableLoading.value = client.hasPendingFlush
            }
        }
    }

    /** Clears the resolver and the presented detail. */
    fun clear() {
        // This runs at once, outside the lock, so a load, refresh or sync already launched can
        // still set detail afterwards.
        client.reset()
        mutableDetail.value = null
    }

    /** Publishes through the resolver, then republishes its state and pending flag. */
    fun sync() {
        scope.launch {
            mutex.withLock {
                client.commitSelection()
                mutableDetail.value = client.state
                mutableLoading.value = client.hasPendingFlush
            }
        }
    }

    /** Summarizes the given sections through the repository. */
    suspend fun export(sections: Set<SettingsSection>): String =
        summarizeValues(repository, sections).orEmpty()
}
