/*
 * Defers a menu-entry callback, calling it with the bound track and completion action only when
 * invoked.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackChoicesSupplier(
    private val callback: (Track, () -> Unit) -> List<MenuEntry>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuEntry> {
    override fun invoke(): List<MenuEntry> = callback(track, onDone)
}
