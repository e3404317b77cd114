package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

// Song-list selection state + shared context menu builder for multi-selections.

@Composable
fun <ID> rememberSongListSelection(vararg keys: Any?): SongListSelectionState<ID> = remember(*keys) { SongListSelectionState() }

/** Returns the currently selected tracks if more than one is selected and `ref` is part of them. */
fun selectedTracksFor(selection: SongListSelectionState<String>, ref: Track, tracks: List<Track>): List<Track> =
    if (selection.selection.selected.size > 1 && selection.isSelected(ref.id)) tracks.filter { selection.isSelected(it.id) } else emptyList()

/** Applies a selection click on `ref` within the ordered ids of `tracks`. */
fun toggleTrackSelection(selection: SongListSelectionState<String>, mode: SelectionMode, ref: Track, tracks: List<Track>, additive: Boolean = false) =
    selection.select(mode, ref.id, tracks.map { it.id }, additive)

/**
 * Shared context menu for a multi-track selection; every action applies to all [tracks].
 */
fun buildTrackMenu(
    tracks: List<Track>,
    onPlayTracks: ((List<Track>) -> Unit)? = TrackListCallbacks.onPlayTracks,
    onQueueTracks: ((List<Track>) -> Unit)? = TrackListCallbacks.onQueueTracks,
    onAddToPlaylistTracks: ((List<Track>) -> Unit)? = TrackListCallbacks.onAddToPlaylistTracks,
    onRemoveTracks: ((List<Track>) -> Unit)? = TrackListCallbacks.onRemoveTracks,
    onRateTracks: ((List<Track>, Int) -> Unit)? = null,
): List<MenuEntry> {
    // A null callback leaves its item out entirely, so the menu offers only what the caller
    // supports.
    val items = mutableListOf<MenuEntry>()
    // The header counts every track the actions will apply to.
    items.add(MenuEntry.Section("${tracks.size} selected"))
    items.add(MenuEntry.Divider)

    if (onPlayTracks != null) items.add(MenuEntry.Item("Play Next") { onPlayTracks.invoke(tracks) })
    if (onQueueTracks != null) items.add(MenuEntry.Item("Add to Queue") { onQueueTracks.invoke(tracks) })
    // This divider is added even when neither play entry is present.
    items.add(MenuEntry.Divider)

    if (onAddToPlaylistTracks != null) items.add(MenuEntry.Item("Add to Playlist") { onAddToPlaylistTracks.invoke(tracks) })
    if (onRateTracks != null) {
        // Each rating chosen is applied to the whole list, not one track.
        items.add(MenuEntry.Submenu("Rate", ratingItemsFor { r -> onRateTracks.invoke(tracks, r) }))
    }
    if (onRemoveTracks != null) {
        // This entry sits behind its own divider and appears only when onRemoveTracks is given.
        items.add(MenuEntry.Divider)
        items.add(MenuEntry.Item(RockboxTracks.buildSendLabel(tracks)) { onRemoveTracks.invoke(tracks) })
    }
    return items
}

/** Menu for a track that honors multi-selection: uses [buildTrackMenu] when more than one track is selected. */
fun trackMenuItems(
    selectedTracks: List<Track>,
    baseItems: () -> List<MenuEntry>,
): List<MenuEntry> = if (selectedTracks.size > 1) {
    // Only selections of two or more tracks get the shared menu, and baseItems is never called in
    // that case.
    buildTrackMenu(
        selectedTracks,
        onRateTracks = TrackListCallbacks.onTrackIndexed,
    )
} else baseItems()
