/*
 * Wraps another track ShelfItemSource and forwards each loadItems call with the same entry and
 * artist, returning the delegate's list as it is.
 */
package app.renlevo.desktop

import app.renlevo.android.model.BecauseYouListenedEntry
import app.renlevo.android.model.ShelfItemSource
import app.renlevo.android.model.Track

internal class DelegatingTrackSource(private val delegate: ShelfItemSource<Track>) : ShelfItemSource<Track> {
    override suspend fun loadItems(entry: BecauseYouListenedEntry, artist: String): List<Track> {
        return delegate.loadItems(entry, artist)
    }
}
