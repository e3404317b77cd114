package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

// Invokes [action] with the track captured at construction time.
class TrackClickAction(
    private val action: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    /**
     * The captured track is fixed, so this click acts on that track even if the list changes
     * later.
     */
    fun dispatch() = action(track)
    override fun invoke() = dispatch()
}
