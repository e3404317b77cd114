/*
 * Binds a track list and index to an optional callback; invoking passes both along, or does
 * nothing when callback is null.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackSelectionCallback(
    private val callback: ((List<Track>, Int) -> Unit)?,
    private val tracks: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        invokeCallback()
    }

    private fun invokeCallback() {
        callback?.invoke(tracks, index)
    }
}
