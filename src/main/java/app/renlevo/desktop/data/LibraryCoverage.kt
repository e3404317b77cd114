package app.renlevo.desktop.data

import app.renlevo.android.api.SubsonicApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Samples random tracks and artists from a server and reports how much of them carry cover
 * art, lyrics and an artist image. Each ratio comes from sampling items and asking each one
 * directly; a failed request counts as missing.
 */
object LibraryCoverage {

    suspend fun fetchReport(
        client: SubsonicApi,
        now: Long,
        sampleSize: Int = 20,
    ): ServerHealthProbe = coroutineScope {
        val sampledTracks = runCatching { client.getRandomSongs(sampleSize) }
            .getOrDefault(emptyList())
        // Artists are sampled at half the track count, never fewer than one: 20 gives 10, 1 gives
        // 1.
        val sampledArtists = runCatching { client.getArtists() }
            .getOrDefault(emptyList())
            .shuffled().take((sampleSize / 2).coerceAtLeast(1))

        // The larger of the two sample sizes, not their sum; it is zero only when both lists are
        // empty.
        val totalSample = maxOf(sampledTracks.size, sampledArtists.size)
        if (totalSample == 0) return@coroutineScope ServerHealthProbe.EMPTY

        // Dividing by at least one keeps each ratio at 0.0 when its own list is empty but the
        // other is not.
        val coverFraction = sampledTracks
            .count { !it.coverArtId.isNullOrEmpty() }
            .toDouble() / sampledTracks.size.coerceAtLeast(1)

        // Lookups run concurrently; a failed lookup counts as no lyrics.
        val lyricsFractionDeferred = sampledTracks.map {
            async { runCatching { client.getLyricsById(it.id) }.getOrNull()?.hasText ?: false }
        }
        val lyricsFraction = lyricsFractionDeferred.awaitAll().count { it }.toDouble() /
            sampledTracks.size.coerceAtLeast(1)

        val imageFractionDeferred = sampledArtists.map {
            async { runCatching { client.getArtistInfo2(it.id) }.getOrNull()?.imageUrl?.isNotBlank() == true }
        }
        val imageFraction = imageFractionDeferred.awaitAll().count { it }.toDouble() /
            sampledArtists.size.coerceAtLeast(1)

        ServerHealthProbe(
            artistImagePresence = imageFraction,
            lyricsPresence = lyricsFraction,
            albumCoverPresence = coverFraction,
            probedAtMs = now,
            sampleSize = totalSample,
        )
    }
}
