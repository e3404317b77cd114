/*
 * Loads tracks similar to an entry's seed song from the Subsonic server. The seed id comes from
 * the entry or, when that is null, from a library search. The search uses the trimmed title within
 * the controller's current folder filters and is matched by title and artist. With no id, error
 * throws IllegalStateException.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.similarSongs
import app.renlevo.android.model.BecauseYouListenedEntry
import app.renlevo.android.model.ShelfItemSource
import app.renlevo.android.model.Track
import app.renlevo.android.model.ArtistTitleMatcher
import kotlin.jvm.internal.Ref

internal class SeedTrackSource(private val api: SubsonicApi, private val owner: AppController, private val preferSonic: Boolean, private val excluded: Ref.ObjectRef<Set<String>>) : ShelfItemSource<Track> {
    override suspend fun loadItems(entry: BecauseYouListenedEntry, artist: String): List<Track> {
        val id = entry.trackId ?: ArtistTitleMatcher.findTrack(api.searchTracks(ArtistTitleMatcher.trimOrEmpty(entry.title), musicFolderIds = owner.currentFilters()), entry.title, artist)?.id
        ?: error("the seed song is not in the library")
        val result = api.similarSongs(id, limit = 30, preferSonic = preferSonic)
        // Titles are lowercased before the lookup, so only lowercase entries in excluded can ever
        // match. The set is read at call time.
        return result.tracks.filter { it.title.lowercase() !in excluded.element }
    }
}
