package app.renlevo.desktop.scenes

import androidx.compose.runtime.ProduceStateScope
import app.renlevo.android.model.Album
import app.renlevo.android.model.NavidromeCustomTag

/**
 * The `produceState` loader: clears the value, then stores what [fetch] returns for the
 * album's id, or an empty list when [fetch] is null or returns null.
 */
internal class AlbumTracksProducer(
    private val fetch: (suspend (String) -> List<NavidromeCustomTag>?)?,
    private val album: Album,
) {
    suspend fun ProduceStateScope<List<NavidromeCustomTag>>.produceTracks() {
        // Cleared first so a value from an earlier run is not shown while the fetch suspends.
        value = emptyList()
        value = fetch?.invoke(album.id).orEmpty()
    }
}
