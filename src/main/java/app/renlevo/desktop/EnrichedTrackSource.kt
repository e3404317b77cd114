/*
 * Builds the track list for a "because you listened" entry from Last.fm. It asks for 30 tracks
 * similar to the entry's title by the given artist. SimilarTrackBatchEnricher then resolves them
 * against the Subsonic library, and titles in the shared excluded set are filtered out.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.BecauseYouListenedEntry
import app.renlevo.android.model.ShelfItemSource
import app.renlevo.android.model.Track
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

internal class EnrichedTrackSource(private val lastFm: LastFmClient, private val owner: AppController, private val api: SubsonicApi, private val excluded: Ref.ObjectRef<Set<String>>) : ShelfItemSource<Track> {
    override suspend fun loadItems(entry: BecauseYouListenedEntry, artist: String): List<Track> {
        val chunks = lastFm.fetchSimilarTracks(artist, entry.title, 30)
        // coroutineScope gives the batch enricher a scope whose async children must all finish
        // before the list comes back. The list keeps the Last.fm order, with null wherever
        // enrichTrack returned nothing.
        val enriched = coroutineScope { SimilarTrackBatchEnricher(chunks, owner, api).runSuspend(this) }
        // excluded.element is read on each call and checked against lowercased titles. Excluded or
        // unresolved tracks are left out.
        return enriched.mapNotNull { track -> track?.takeIf { it.title.lowercase() !in excluded.element } }
    }
}
