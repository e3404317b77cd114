/*
 * Binds a track list and a position into a no-argument callback, so a click passes both to
 * onItemClick.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class ItemClickAction(
    private val onItemClick: (List<Track>, Int) -> Unit,
    private val items: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onItemClick(items, index)
}
