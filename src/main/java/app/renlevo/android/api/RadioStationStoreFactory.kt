package app.renlevo.android.api

import app.renlevo.android.model.AccountObserver
import app.renlevo.android.model.AccountUtils
import app.renlevo.android.model.RadioStationStore

/**
 * Factory for constructing a RadioStationStore with default offline detection.
 */
object RadioStationStoreFactory {

    /**
     * Default offline detection: true when blocked (Offline Mode) or marked unreachable.
     */
    private val defaultIsOffline: () -> Boolean = {
        Blocking.isBlocked() || ReachabilityMonitor.instance.unreachableFlow.value
    }

    /**
     * Creates a RadioStationStore with the given configuration.
     *
     * @param keyTransform Function to transform keys
     * @param onWrite Callback for write operations
     * @param keyProvider Function to provide the current key (defaults to AccountObserver.keyProvider)
     * @param isOffline Function to check offline state (defaults to the detection above)
     * @param scopedKey Function to combine two keys (defaults to AccountUtils.scopedKey)
     */
    fun create(
        keyTransform: (String) -> String,
        onWrite: (String, String) -> Unit,
        keyProvider: () -> String = AccountObserver.keyProvider,
        isOffline: () -> Boolean = defaultIsOffline,
        scopedKey: (String, String) -> String = AccountUtils::scopedKey
    ): RadioStationStore = RadioStationStore(
        keyTransform = keyTransform,
        onWrite = onWrite,
        keyProvider = keyProvider,
        isOffline = isOffline,
        scopedKey = scopedKey
    )
}
