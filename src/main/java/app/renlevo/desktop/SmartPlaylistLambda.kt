/*
 * Binds a smart playlist and a track list to a suspending action, and runs that action with both
 * each time the block is invoked.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class SmartPlaylistLambda(
    private val action: suspend (SmartPlaylist, List<Track>) -> Unit,
    private val playlist: SmartPlaylist,
    private val tracks: List<Track>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        action(playlist, tracks)
    }
}
