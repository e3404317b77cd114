/*
 * Keeps an in-memory copy of the ledger's mirrored playlist ids, re-read by a collector launched
 * in the given scope, which keeps running as long as that scope does.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Republishes the mirrored playlist id set from the ledger whenever the
 * session's server base URL changes.
 */
class MirrorSync(
    private val ledger: MirrorLedgerStore,
    session: StateFlow<ServerConfig?>,
    scope: CoroutineScope,
) {
    private val mirroredIds = MutableStateFlow<Set<String>>(emptySet())
    val mirroredIdsFlow: StateFlow<Set<String>> = mirroredIds.asStateFlow()

    init {
        scope.launch {
            // Only the base URL is compared, so other config changes cause no reload; the first
            // emission, including a null session, triggers the initial read.
            session
                .map { it?.baseUrl }
                .distinctUntilChanged()
                .collect { refresh() }
        }
    }

    fun refresh() {
        mirroredIds.value = ledger.getMirroredPlaylistIds()
    }
}
