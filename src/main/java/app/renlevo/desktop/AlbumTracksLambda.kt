package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/**
 * Hand the albums and the tracks currently held in the state to the view-model ([runInScope]);
 * or an album with its songs, by the album's id ([invoke]).
 */
class AlbumTracksLambda private constructor(
    private val api: SubsonicApi?,
    private val viewModel: DesktopViewModel?,
    private val selectedTracks: MutableState<List<Track>>,
    private val albums: List<Album>,
) : suspend (String) -> Pair<Album, List<Track>>? {
    constructor(viewModel: DesktopViewModel, selectedTracks: MutableState<List<Track>>, albums: List<Album>) :
        this(null, viewModel, selectedTracks, albums)

    constructor(api: SubsonicApi) : this(api, null, mutableStateOf(emptyList()), emptyList())

    /**
     * The state is read when this block runs, not when the object is built, so later selection
     * changes are included.
     */
    suspend fun runInScope(scope: CoroutineScope) {
        checkNotNull(viewModel).storeAlbumTracks(albums, selectedTracks.readAlbumTracks())
    }

    /**
     * A null result is passed through unchanged, so callers must handle it.
     */
    override suspend fun invoke(albumId: String): Pair<Album, List<Track>>? =
        checkNotNull(api).getAlbumWithSongs(albumId)
}
