/*
 * Looks up a split of a playlist for the given names. When the lookup yields null it saves one;
 * otherwise it publishes the playlist, names and split together into state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class PlaylistTracksLambda(
    private val controller: AppController,
    private val playlist: Playlist,
    private val names: List<String>,
    private val state: MutableState<Triple<Playlist, List<Track>, PlaylistSplitter.SplitResult>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val split = controller.fetchSplit(playlist.id, names)
        if (split == null) {
            controller.saveSplit(playlist.id, names)
        } else {
            // Each name becomes a Track whose second argument is an empty string.
            setPlaylistTriple(state, Triple(playlist, names.map { Track(it, "") }, split))
        }
    }
}
