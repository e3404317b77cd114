package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

// Invokes [action] with the track captured at construction time.
class TrackActionRunnable(
    private val action: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    /**
     * This always acts on the track captured at construction, not on any later selection.
     */
    fun dispatch() = action(track)
    override fun invoke() = dispatch()
}
