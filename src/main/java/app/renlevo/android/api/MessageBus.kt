/*
 * Broadcasts app-wide text messages and playlist refresh requests through two shared flows, each
 * buffering 16 extra values; emitting never suspends, and a refresh also asks the playlist store
 * to refresh.
 */
package app.renlevo.android.api

import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.PlaylistStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object MessageBus {

    private val messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val messagesFlow: SharedFlow<String> = messages.asSharedFlow()

    fun emitMessage(message: String) {
        // tryEmit drops the value when the buffer is full, and with no subscribers nothing is
        // replayed later.
        messages.tryEmit(message)
    }

    private val refreshes = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val refreshesFlow: SharedFlow<String> = refreshes.asSharedFlow()

    fun emitRefresh(playlistId: String) {
        refreshes.tryEmit(playlistId)
        PlaylistStore.instance.requestRefresh()
    }

    fun matchesOwner(owner: String?, targetId: String): Boolean {
        if (owner == null) return false
        return IdNormalizer.matchesAnyKnown(targetId, setOf(owner))
    }
}
