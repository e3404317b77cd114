package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Track

/** The album glue's writes of the window's states (`AlbumSongsStateLoader`). */
fun setAlbumTracks(state: MutableState<List<Track>>, tracks: List<Track>) { state.value = tracks }
fun setAlbumName(state: MutableState<String>, name: String) { state.value = name }
