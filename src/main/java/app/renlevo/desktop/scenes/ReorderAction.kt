/*
 * Binds a track list, index and flag to a reorder callback so it can run later as a no-argument
 * action.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class ReorderAction(
    private val action: (List<Track>, Int, Boolean, ((List<Track>) -> List<Track>)?) -> Unit,
    private val tracks: List<Track>,
    private val index: Int,
    private val flag: Boolean
) : () -> Unit {
    fun runAction() {
        action(tracks, index, flag, null)
    }

    override fun invoke() {
        runAction()
    }
}
