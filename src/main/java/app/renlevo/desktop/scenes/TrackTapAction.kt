/*
 * Captures one track and a handler so the handler can later run with no arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackTapAction(
    private val action: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    fun run() {
        action(track)
    }

    override fun invoke() {
        run()
    }
}
