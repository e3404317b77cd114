/*
 * A click callback that runs onReset, then reports the stored index and track list to
 * onTrackSelected.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private class TrackSelect(
    private val index: Int,
    private val tracks: List<Track>,
    private val onTrackSelected: (Int, List<Track>) -> Unit,
    private val onReset: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onReset()
        onTrackSelected(index, tracks)
    }
}
