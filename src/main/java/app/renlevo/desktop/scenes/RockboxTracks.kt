package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal object RockboxTracks {
    /**
     * When [track] is part of a multi-song selection, returns the selected songs in [tracks] order;
     * otherwise null.
     */
    fun filterSelectedTracks(
        track: Track,
        syncingFolder: Boolean,
        selectedIds: Set<String>,
        tracks: List<Track>,
    ): List<Track>? =
        if (syncingFolder && track.id in selectedIds && selectedIds.size > 1) {
            // The result keeps tracks order, not set order. Selected ids missing from tracks are
            // dropped, so it can hold one or zero songs even when selectedIds.size > 1.
            tracks.filter { it.id in selectedIds }
        } else null

    /** Button label, counting the songs when more than one is selected. */
    fun buildSendLabel(selectedTracks: List<Track>?): String =
        if (selectedTracks != null && selectedTracks.size > 1) "Send ${selectedTracks.size} to RockBox"
        else "Send to RockBox"
}
