/*
 * Supplies a track's menu entries on demand: invoking the builder passes the track list and a
 * nested supplier to trackMenuItems. The supplier calls menuBuilder with the track and onDone only
 * when it is invoked, and when or whether that happens depends on trackMenuItems.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private class TrackMenuItemsBuilder(
    private val tracks: List<Track>,
    private val menuBuilder: (Track, () -> Unit) -> List<MenuEntry>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuEntry> {
    override fun invoke(): List<MenuEntry> = buildItems()

    private fun buildItems(): List<MenuEntry> =
        trackMenuItems(
            tracks,
            TrackMenuItemsSupplier(menuBuilder, track, onDone),
        )

    private class TrackMenuItemsSupplier(
        private val menuBuilder: (Track, () -> Unit) -> List<MenuEntry>,
        private val track: Track,
        private val onDone: () -> Unit,
    ) : () -> List<MenuEntry> {
        override fun invoke(): List<MenuEntry> = buildItems()

        private fun buildItems(): List<MenuEntry> = menuBuilder(track, onDone)
    }
}
