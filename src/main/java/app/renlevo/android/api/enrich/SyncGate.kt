package app.renlevo.android.api.enrich

import app.renlevo.android.model.KeyValueStore2
import java.time.LocalDate

/**
 * A once-a-day switch for background syncs: the day of the last run is kept in [store] under the
 * date key the caller names, and a sync runs only when it is on, ready, and has not run that day.
 */
class SyncGate(private val store: KeyValueStore2, private val today: () -> LocalDate = { LocalDate.now() }) {
    enum class SyncState { RAN, DISABLED, NOT_READY, ALREADY_RAN }

    suspend fun sync(dateKey: String, enabled: Boolean, syncReady: Boolean, block: suspend () -> Unit): SyncState {
        if (!enabled) return SyncState.DISABLED
        if (!syncReady) return SyncState.NOT_READY
        val day = today().toString()
        if (store.getValue(dateKey) == day) return SyncState.ALREADY_RAN
        // The day is written after the block, so a run that fails is tried again.
        block()
        store.setValue(dateKey, day)
        return SyncState.RAN
    }
}
