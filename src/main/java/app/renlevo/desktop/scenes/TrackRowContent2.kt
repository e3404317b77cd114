/*
 * Builds one track row by reading mix, queue, penalty and selection state for its track from a
 * MixResolver and a SongListSelectionState, wrapping the handlers in remembered per-track
 * callbacks, and passing it all to ArtistDetailContent.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

/** Track row body for the desktop artist screen. */
private class TrackRowContent2(
    private val track: Track,
    private val index: Int,
    private val onPlay: () -> Unit,
    private val cover: @Composable (String, Modifier) -> Unit,
    private val resolver: MixResolver,
    private val onArtistClick: ((String) -> Unit)?,
    private val selection: SongListSelectionState<String>,
    private val tracks: List<Track>,
    private val allTracks: List<Track>,
) {
    @Composable
    fun content() {
        val isMixed = resolver.mixState().matches(track.id, track.isStarred)
        val mixHandler = resolver.mixHandler()
        // The mix callback exists only when the resolver has a handler and is enabled; otherwise
        // onMix stays null.
        val mixed = if (mixHandler != null && resolver.isEnabled()) mixHandler else null
        // Keyed on handler and track, so recompositions reuse one callback until either changes.
        val onMix = mixed?.let { remember(it, track) { TrackPlayCallback(it, track) } }
        val isQueued = resolver.selectedIds().contains(track.id)
        val onQueueTap = resolver.queueHandler()?.let { remember(it, track) { TrackQueueCallback(it, track) } }
        // A track missing from the counts map gets a penalty of 0.
        val penalty = resolver.counts()[track.id] ?: 0
        val onArtistClickTrack = onArtistClick?.let { remember(it) { TrackArtistIdExtractor(it) } }
        val isSelected = selection.isSelected(track.id)
        // Rebuilt only when the selection, track or full track list changes, so the menu works
        // against allTracks rather than the shown tracks.
        val onMenu = remember(selection, track, allTracks) { TrackMenuHandler(selection, track, allTracks) }
        ArtistDetailContent(
            track = track,
            index = index,
            onPlay = onPlay,
            cover = cover,
            isMixedBefore = isMixed,
            onMix = onMix,
            isQueued = isQueued,
            onQueue = onQueueTap,
            penaltyCycle = penalty,
            onArtistClick = onArtistClickTrack,
            namResolver = onArtistClick,
            isSelected = isSelected,
            displayTracks = tracks,
            onMenu = onMenu,
        )
    }
}
