/*
 * Adapts server play records and the Subsonic API into a play-history source for the repository.
 * createTrackSource wires paged plays to fetchTracks and the frequent-album slot to
 * fetchAlbumAndTracks. Both fetchers report a missing client, a null range or any ordinary
 * exception as null, but rethrow cancellation.
 */
package app.renlevo.android.api

import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.api.librarydoctor.NavidromeServerPlay
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.PlayHistoryMixPlay
import app.renlevo.android.model.PlayHistoryRepository
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException

/**
 * Blank strings become null and a non-positive duration becomes null; cover art reuses the album
 * id with an "al-" prefix, so albumId "42" gives "al-42", while a blank album id leaves no cover.
 */
fun toTrackEntry(t: NavidromeServerPlay): PlayHistoryMixPlay = PlayHistoryMixPlay(
    track = Track(
        id          = t.songId,
        title       = t.title,
        album       = t.album.takeIf { it.isNotBlank() },
        artist      = t.artist.takeIf { it.isNotBlank() },
        albumId     = t.albumId.takeIf { it.isNotBlank() },
        artistId    = t.artistId.takeIf { it.isNotBlank() },
        coverArtId  = t.albumId.takeIf { it.isNotBlank() }?.let { "al-$it" },
        duration    = t.durationSeconds.takeIf { it > 0 },
    ),
    playedAtMs = t.playedAtMs,
)

fun createTrackSource(
    api: SubsonicApi,
    offline: () -> Boolean,
    clientProvider: () -> LibraryDoctorClient?,
): PlayHistoryRepository.PlayHistorySource = PlayHistoryRepository.PlayHistorySource(
    offline = offline,
    plays = { offset, limit -> fetchTracks(clientProvider, offset, limit) },
    frequentAlbum = { fetchAlbumAndTracks(api) },
)

private suspend fun fetchTracks(
    clientProvider: () -> LibraryDoctorClient?,
    offset: Long,
    limit: Long,
): List<PlayHistoryMixPlay>? {
    try {
        // With no client the result is null, the same as a failed fetch.
        val client = clientProvider() ?: return null
        val raw = client.fetchRange(offset, limit) ?: return null
        return raw.map(::toTrackEntry)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return null
    }
}

private suspend fun fetchAlbumAndTracks(api: SubsonicApi): Pair<Album, List<Track>>? {
    try {
        // Only the single most frequent album is requested; an empty list yields null.
        val album = api.getAlbumList(AlbumSortType.FREQUENT, size = 1).firstOrNull() ?: return null
        // A failing song lookup still yields the album, with no tracks.
        val songs = try {
            api.getAlbumWithSongs(album.id).second
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        return album to songs
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return null
    }
}
