package app.renlevo.android.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder for the active snooze repository. Only one repository is cached at a time:
 * opening with different credentials replaces it.
 */
object SessionHolder {
    val instance: SessionHolder get() = this
    /** Shared filter handed to every repository; emptied on [clear]. */
    val empty = SnoozeFilter()

    @Volatile var current: SnoozeRepository? = null
        private set
    private val mutableState = MutableStateFlow<SnoozeRepository?>(null)
    val state: StateFlow<SnoozeRepository?> = mutableState.asStateFlow()

    /**
     * Returns the current repository if it matches `(serverUrl, username)`; otherwise creates a new one
     * and makes it current.
     */
    fun open(
        serverBaseUrl: String,
        username: String,
        snoozeStore: SnoozeKeyValueStore,
    ): SnoozeRepository {
        current?.let { existing ->
            if (existing.matches(serverBaseUrl, username)) return existing
        }
        // Every repository gets the same filter, so switching credentials keeps its contents.
        val repo = SnoozeRepository(serverBaseUrl, username, snoozeStore, empty)
        current = repo
        // Observers of state see the new repository only after current is set.
        mutableState.value = repo
        return repo
    }

    /** Drops the current repository and empties the shared filter. */
    fun clear() {
        current = null
        mutableState.value = null
        // Only clear empties the shared filter; open never does.
        empty.load(emptyList())
    }
}
