package app.renlevo.android.api

import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.QuickPlayExtras
import app.renlevo.android.model.AppCache
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.Track

import java.util.concurrent.CancellationException

/**
 * Loads genre / radio-station / playlist / artist entries for
 * Quick Play and resolves them back to the tracks or stations
 * they reference.
 */
object QuickPlayResolver {

    /**
     * Collects, for each kind present in [extras], the ids that the
     * server still offers. The requests run one after another; a
     * kind that is not asked for, or whose request fails, yields a
     * `null` set.
     */
    suspend fun resolveIds(
        extras: List<QuickPlayExtra>,
        api: SubsonicApi,
    ): QuickPlayExtras.Availability {
        // Only kinds that appear in extras trigger a request; the others are skipped and stay
        // null.
        val kinds = QuickPlayExtras.kindsOf(extras)
        val genreIds = if (kinds.contains(QuickPlayExtra.Kind.GENRE)) {
            // A genre without a songCount is kept; only a reported count of zero or less drops it.
            // Genre names serve as ids.
            awaitOrNull { api.loadGenres() }
                ?.filter { (it.songCount ?: 1) > 0 }
                ?.mapTo(HashSet()) { it.name }
        } else null
        val stationIds = if (kinds.contains(QuickPlayExtra.Kind.RADIO_STATION)) {
            awaitOrNull { api.getInternetRadioStations() }
                ?.mapTo(HashSet()) { it.id }
        } else null
        val playlistIds = if (kinds.contains(QuickPlayExtra.Kind.PLAYLIST)) {
            awaitOrNull { api.fetchPlaylists() }
                ?.mapTo(HashSet()) { it.id }
        } else null
        val artistIds = if (kinds.contains(QuickPlayExtra.Kind.ARTIST)) {
            awaitOrNull { api.getArtists() }
                ?.mapTo(HashSet()) { it.id }
        } else null
        // Null means the kind was not asked for or its request failed; an empty set means the
        // server answered with none.
        return QuickPlayExtras.Availability(
            genresWithSongs = genreIds,
            stations = stationIds,
            playlists = playlistIds,
            artists = artistIds,
        )
    }

    /** Loads the selectable entries of one [kind], sorted by name
     *  case-insensitively. Genres without songs are skipped and
     *  playlists pass through [AppCache]. Request errors are
     *  passed on to the caller. */
    suspend fun loadExtras(
        kind: QuickPlayExtra.Kind,
        api: SubsonicApi,
        availableFolderIds: List<String>,
    ): List<QuickPlayExtra> {
        val raw = when (kind) {
            QuickPlayExtra.Kind.GENRE -> api.loadGenres()
                .filter { (it.songCount ?: 1) > 0 }
                .map { QuickPlayExtra(kind = kind, targetId = it.name, name = it.name) }
            QuickPlayExtra.Kind.RADIO_STATION -> api.getInternetRadioStations()
                .map { QuickPlayExtra(kind = kind, targetId = it.id, name = it.name) }
            QuickPlayExtra.Kind.PLAYLIST -> AppCache.excludeDefaultGenres(
                api.fetchPlaylists(),
            ).map { QuickPlayExtra(kind = kind, targetId = it.id, name = it.name) }
            QuickPlayExtra.Kind.ARTIST -> api.getArtists(
                selectedFolderIds = availableFolderIds,
            ).map { QuickPlayExtra(kind = kind, targetId = it.id, name = it.name) }
        }
        // Each kind is sorted once after mapping, so "apple" comes before "Banana". sortedWith is
        // stable, so equal names keep the server's order.
        return raw.sortedWith(ExtraNameComparator(String.CASE_INSENSITIVE_ORDER))
    }

    /** Loads up to 500 tracks for [extra]'s target id within
     *  [musicFolderIds]. A failed request gives an empty list. */
    suspend fun fetchTracks(
        extra: QuickPlayExtra,
        api: SubsonicApi,
        musicFolderIds: List<String>,
    ): List<Track> = awaitOrNull {
        // Returns at most 500 tracks per call; the target id is passed as the genre filter.
        api.getRandomSongs(
            size = 500,
            genre = extra.targetId,
            folderIds = musicFolderIds,
        )
    } ?: emptyList()

    /** Finds the [RadioStation] whose id is [extra]'s target id.
     *  Returns `null` when there is no such station or the request
     *  fails. */
    suspend fun findRadioStation(
        extra: QuickPlayExtra,
        api: SubsonicApi,
    ): RadioStation? {
        // A failed request and an unknown id both return null, so callers cannot tell them apart.
        val stations = awaitOrNull { api.getInternetRadioStations() }
            ?: return null
        return stations.firstOrNull { it.id == extra.targetId }
    }

    /** Loads the tracks listed under [extra]'s target id. A failed
     *  request gives an empty list. */
    suspend fun loadTracksByTarget(
        extra: QuickPlayExtra,
        api: SubsonicApi,
    ): List<Track> = awaitOrNull {
        // Only the second part of the returned pair, the track list, is used.
        api.fetchPlaylistWithTracks(extra.targetId).second
    } ?: emptyList()
}

/** Runs [block] and returns `null` if it throws; cancellation is
 *  always passed on. */
private suspend fun <T> awaitOrNull(block: suspend () -> T): T? = try {
    block()
} catch (t: CancellationException) {
    // CancellationException is an Exception, so without this rethrow a cancelled caller would get
    // null and keep running.
    throw t
} catch (_: Exception) {
    null
}
