/*
 * Stars an external song or album, or each external album of an artist, through the API, and
 * reports the outcome as a ResolveResult. An id that MusicSource.fromId does not recognise returns
 * NotExternal before any request is made.
 */
@file:JvmName("SourceResolver")

package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.MusicSource
import java.util.concurrent.CancellationException

suspend fun resolve(api: SubsonicApi, id: String, kind: MediaKind): ResolveResult {
    val source = MusicSource.fromId(id) ?: return ResolveResult.NotExternal
    return try {
        when (kind) {
            MediaKind.SONG -> {
                api.starItems(ids = id, kind = StarKind.SONG)
                ResolveResult.Saving(source)
            }
            MediaKind.ALBUM -> {
                api.starItems(ids = id, kind = StarKind.ALBUM)
                ResolveResult.Saving(source)
            }
            MediaKind.ARTIST -> {
                // An artist is handled through each of its external albums.
                val externalAlbums = api.getArtistWithAlbums(id).second
                    .filter { album: Album -> MusicSource.fromId(album.id) != null }
                // An artist with no external albums is reported as Failed, and no request is made.
                if (externalAlbums.isEmpty()) {
                    ResolveResult.Failed
                } else {
                    // Stars go out one at a time. If one throws, the earlier ones stay applied and
                    // the result is Failed.
                    externalAlbums.forEach { api.starItems(ids = it.id, kind = StarKind.ALBUM) }
                    ResolveResult.SavingAlbums(source, externalAlbums.size)
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being reported as
        // Failed.
        throw e
    } catch (e: Exception) {
        ResolveResult.Failed
    }
}
