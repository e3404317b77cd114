/*
 * Thin setters and one getter over Compose MutableState holders: every setter puts its argument
 * into the state's value unchanged, and readTracks returns the current value.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditSession
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.android.model.Track

/** The add-to-playlist glue's reads and writes of the window's states. */
typealias PlaylistDetails = Triple<Playlist, List<Track>, PlaylistSplitter.SplitResult>

@JvmName("writePlaylistDetails")
fun MutableState<PlaylistDetails?>.setPlaylistDetails(details: PlaylistDetails?) { value = details }
fun setPlaylistDetails(state: MutableState<PlaylistDetails?>, details: PlaylistDetails?) { state.value = details }
/**
 * Does the same as setPlaylistDetails; passing null clears the details.
 */
fun setPlaylistTriple(state: MutableState<PlaylistDetails?>, details: PlaylistDetails?) { state.value = details }
fun setPlaylists(state: MutableState<List<Playlist>>, playlists: List<Playlist>) { state.value = playlists }
fun MutableState<List<Track>>.readTracks(): List<Track> = value
fun MutableState<List<Track>>.writeTracks(tracks: List<Track>) { value = tracks }
fun MutableState<String>.writeString(text: String) { value = text }
/**
 * Behaves exactly like writeString.
 */
fun MutableState<String>.writeId(id: String) { value = id }
fun MutableState<PlaylistEditSession?>.writeEditSession(session: PlaylistEditSession?) { value = session }
