/*
 * Stores a track list, index and flag and, when invoked, calls the reorder callback with them and
 * a null final argument.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class ReorderAllAction(
    private val action: (List<Track>, Int, Boolean, ((List<Track>) -> List<Track>)?) -> Unit,
    private val tracks: List<Track>,
    private val index: Int,
    private val flag: Boolean
) : () -> Unit {
    fun run() {
        action(tracks, index, flag, null)
    }

    override fun invoke() {
        run()
    }
}
