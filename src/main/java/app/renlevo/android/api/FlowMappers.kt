package app.renlevo.android.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Maps a flow [source] of unreachability booleans ("is the server
 * unreachable right now?") to an event flow: each time the server is
 * reachable again after a stretch of unreachability, emit one event.
 *
 * The previous value starts as `false`, so an initial `false` (reachable
 * at subscribe time) is not an event.
 */
fun recoveryEvents(source: Flow<Boolean>): Flow<Unit> = flow {
    var prev = false
    source.collect { current ->
        if (prev && !current) emit(Unit)
        prev = current
    }
}

/** Same events as [recoveryEvents]. */
fun observeRecovery(source: Flow<Boolean>): Flow<Unit> = recoveryEvents(source)
