/*
 * Produces an artist's menu entries on demand: an optional save-to-library item, followed by an
 * "Open Artist" item whose click runs onDone and then onArtist with the artist.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.MediaKind
import app.renlevo.android.model.Artist

private class ArtistMenuItemsBuilder(
    private val artist: Artist,
    private val onDone: () -> Unit,
    private val onArtist: (Artist) -> Unit,
) : () -> List<MenuEntry> {
    override fun invoke(): List<MenuEntry> = buildItems()

    private fun buildItems(): List<MenuEntry> = buildList {
        // Added only when createMenuItem returns non-null, so the list holds one or two entries.
        SaveToLibraryMenu.createMenuItem(artist.id, MediaKind.ARTIST)?.let(::add)
        add(MenuEntry.MenuItem("Open Artist", onClick = ArtistCallbackAction(onDone, onArtist, artist)))
    }

    private class ArtistCallbackAction(
        private val onDone: () -> Unit,
        private val onArtist: (Artist) -> Unit,
        private val artist: Artist,
    ) : () -> Unit {
        override fun invoke() = runCallbacks()

        private fun runCallbacks() {
            onDone()
            onArtist(artist)
        }
    }
}
