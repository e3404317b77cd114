package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** Invokes an action for one track. */
class TrackClickAction(
    private val action: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    /**
     * The track is fixed at construction, so every run reuses it.
     */
    fun run() {
        action(track)
    }

    override fun invoke() {
        run()
    }
}
