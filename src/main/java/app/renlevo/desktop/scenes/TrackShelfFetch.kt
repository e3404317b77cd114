/*
 * Builds a TrackShelf from the stored health and name via buildTrackGroup, as a suspend
 * CoroutineScope extension.
 */
package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

private class TrackShelfFetch(
    private val health: StreamHealth,
    private val name: String,
) {
    suspend fun CoroutineScope.runSuspend(): TrackShelf = buildTrackGroup(health, name)
}
