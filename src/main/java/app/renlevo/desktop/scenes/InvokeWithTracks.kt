/*
 * Defers a call to action with the fixed index and track list until this callback is invoked.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private class InvokeWithTracks(
    private val action: (Int, List<Track>) -> Unit,
    private val index: Int,
    private val tracks: List<Track>,
) : () -> Unit {
    override fun invoke() = invokeWithTracks()

    private fun invokeWithTracks() = action(index, tracks)
}
