/*
 * Completes adding tracks to a playlist on the desktop. It first settles the session's pending
 * names by the three-way managing flag, then runs the add prompt with view-model callbacks for
 * saving, suggesting and removing. Results return through the Compose state holders, and when the
 * prompt finishes the edit session is cleared before the selection is reported.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditSession
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.AddToPlaylistPrompt
import app.renlevo.desktop.scenes.Notifier
import kotlinx.coroutines.CoroutineScope

/** Desktop "add to playlist" completion: resolve pending names for the session, then run the add prompt. */
class AddToPlaylistCompletion(
    private val managing: Boolean?,
    private val session: PlaylistEditSession,
    private val viewModel: DesktopViewModel,
    private val playlist: Playlist,
    private val tracks: List<Track>,
    private val details: MutableState<Triple<Playlist, List<Track>, PlaylistSplitter.SplitResult>?>,
    private val notifier: Notifier,
    private val editSession: MutableState<PlaylistEditSession?>,
    private val selectedTracks: MutableState<List<Track>>,
    private val nameState: MutableState<String>,
    private val idState: MutableState<String>,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        when (managing) {
            // A null flag drops the pending names without resolving them, but the add prompt below
            // still runs.
            null -> session.cancelPending()
            else -> {
                // The flag chooses which pending names are taken, and the resulting suggested id,
                // or null, becomes the session's query.
                val names = session.takePendingNames(managing)
                // An empty list of pending names clears the query instead of asking for a suggestion.
                val targetId = if (names.isEmpty()) null else viewModel.suggestPlaylistName(playlist.id, names)
                AddToPlaylistPrompt.applyQuery(session, targetId)
            }
        }
        // The details callback's own playlist parameter shadows the constructor's playlist, so
        // details pair the prompt's playlist with this instance's tracks. In the clear callback,
        // the reference checks against tracks mean clearing the selection, opening a suggested
        // name or opening a target id only happens while the current selection is still this exact
        // list object. A newer selection is left untouched.
        AddToPlaylistPrompt.addTracksToPlaylist(
            session = session,
            save = viewModel::savePlaylistAdditions,
            suggest = viewModel::suggestPlaylistName,
            setDetails = { playlist, result -> details.setPlaylistDetails(
                Triple(
                    playlist,
                    tracks,
                    result
                )
            ) },
            clear = { finished ->
                editSession.writeEditSession(null)
                AddToPlaylistPrompt.reportSelection(
                    session = finished,
                    added = notifier::showAddedToPlaylists,
                    clear = { if (selectedTracks.readTracks() === tracks) selectedTracks.writeTracks(emptyList()) },
                    openSuggested = { name -> if (selectedTracks.readTracks() === tracks) nameState.writeString(name) },
                    managed = notifier::showChange,
                    openTarget = { id -> if (selectedTracks.readTracks() === tracks) idState.writeId(id) },
                )
            },
            removePlaylistTrack = viewModel::removeSongFromPlaylist,
        )
    }
}
