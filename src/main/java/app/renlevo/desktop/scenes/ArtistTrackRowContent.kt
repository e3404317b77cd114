/*
 * Builds one track row for an artist view. render reads starred, queued, play-count and play-next
 * state from the MixResolver, binds the queue and play-next actions to this track, and hands
 * everything to ArtistDetailContent. Selection state is read and toggled through the shared
 * SongListSelectionState.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.renlevo.android.model.Track

class ArtistTrackRowContent(
    private val track: Track,
    private val index: Int,
    private val onTap: () -> Unit,
    private val coverContent: @Composable (String, Modifier) -> Unit,
    private val mixer: MixResolver,
    private val onArtist: ((String) -> Unit)?,
    private val selection: SongListSelectionState<String>,
    private val tracks: List<Track>,
    private val allTracks: List<Track>,
) {
    @Composable
    fun render() {
        val starred = mixer.starredStates().isStarred(track.id, track.isStarred)

        // The play-next action is only offered when the resolver has it enabled
        val onPlay = mixer.playNextAction()
        val playNext = if (onPlay != null && mixer.isPlayNextEnabled()) onPlay else null

        val isQueued = track.id in mixer.queuedTrackIds()
        val onRemove = mixer.removeFromQueueAction()

        // Tracks missing from the play-count map show 0.
        val playCount = mixer.playCounts()[track.id] ?: 0

        // Adapts the artist-id callback to take a Track and skips tracks whose artistId is null;
        // it stays null when onArtist is null.
        val artistExtractor = onArtist?.let { callback ->
            { t: Track ->
                val id = t.artistId
                if (id != null) callback(id)
                Unit
            }
        }

        ArtistDetailContent(
            track = track,
            index = index,
            onTap = onTap,
            coverContent = coverContent,
            isStarred = starred,
            onPlayNext = playNext?.let { cb -> { cb(track) } },
            isQueued = isQueued,
            onRemoveFromQueue = onRemove?.let { cb -> { cb(track) } },
            playCount = playCount,
            onSafeArtist = artistExtractor,
            onArtist = onArtist,
            isSelected = selection.isSelected(track.id),
            tracks = tracks,
            onMenuAction = { mode ->
                toggleTrackSelection(selection, mode, track, allTracks)
            },
        )
    }
}
