/*
 * Turns the desktop player's playback state into the MPRIS snapshot the D-Bus bridge publishes,
 * choosing a queue track over a radio station and resolving cover art through the caller's URL
 * resolver. Repeat mode maps to an MPRIS loop mode, and track ids are compared with their D-Bus
 * object paths. Small helpers build cover-art cache keys, retry a suspending lookup until it
 * yields a value, and turn files into URI strings.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ContentRating
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.StringFallbacks
import app.renlevo.android.model.TrackPosition
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.system.DBusObjectPath
import app.renlevo.desktop.system.MprisLoopMode
import app.renlevo.desktop.system.MprisPlaybackState
import app.renlevo.desktop.system.MprisPlayerState
import app.renlevo.desktop.system.MprisTrack
import kotlinx.coroutines.delay
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Waits between retries: with firstNonNullAsync this allows four attempts and at most 17 seconds
 * of waiting.
 */
val retryDelaysMs: List<Long> = listOf(2_000L, 5_000L, 10_000L)

fun DesktopPlaybackState.buildPlayerState(
    resolveUrl: (String?) -> String?,
    labelPositions: Boolean,
    compilationId: String?,
    squareCover: Boolean,
    volume: Float = 1f,
): MprisPlayerState {
    val currentTrack = currentTrack
    // A track that is playing but still buffering is reported as PAUSED, not PLAYING.
    val playbackState = when {
        isPlaying && !isPlayingAndBuffering -> MprisPlaybackState.PLAYING
        // STOPPED when no track is loaded (none, or after Stop) and no radio station plays; otherwise PAUSED.
        (currentTrack == null || playInstance == null) && radio == null -> MprisPlaybackState.STOPPED
        else -> MprisPlaybackState.PAUSED
    }
    // A loaded track takes precedence over radio; with neither, the snapshot has no track.
    val trackSnapshot = currentTrack?.let { track ->
        MprisTrack(
            id = track.id,
            title = ContentRating.withExplicitMarker(track.title, track.explicitStatus),
            artists = listOfNotNull(track.artist),
            album = if (labelPositions) {
                // The album label is decorated with the current index's place in the queue.
                TrackPosition.withPositionLabel(
                    label = track.album,
                    list = queue,
                    index = index,
                )
            } else {
                track.album
            },
            durationMs = durationMs.takeIf { it > 0L },
            // Prefer the compilation's cover when one is given, falling back to the track's own cover art.
            artUrl = compilationId?.let { resolveUrl(coverArtCacheKey("compilation-song:$it", squareCover)) }
                ?: track.coverArtId?.let { resolveUrl(coverArtCacheKey(it, squareCover)) },
            artistId = track.artistId,
            albumId = track.albumId,
        )
    } ?: radio?.let { station ->
        MprisTrack(
            id = "radio",
            title = station.nowPlayingTrack ?: station.stationName,
            artists = listOfNotNull(station.nowPlayingArtist),
            artUrl = StringFallbacks.firstNonBlank(
                station.trackArtworkUrl?.let { resolveUrl("radio-song:$it") },
                StringFallbacks.firstNonBlank(
                    resolveUrl(station.stationCoverArtId),
                    station.artworkUrl,
                ),
            ),
        )
    }
    // Previous never wraps, unlike Next, and seeking needs a non-radio source with a known
    // positive duration.
    return MprisPlayerState(
        playbackState = playbackState,
        track = trackSnapshot,
        positionMs = guardedPositionMs,
        volume = volume.toDouble(),
        // Repeat All wraps from the last song to the first, as the bar's Next does.
        hasNext = queue.isNotEmpty() && (index < queue.lastIndex || repeatMode == RepeatMode.ALL),
        hasPrevious = queue.isNotEmpty() && index > 0,
        seekable = radio == null && durationMs > 0L,
        loop = repeatMode.toMprisLoopMode(),
        shuffle = shuffleEnabled,
        rate = playbackSpeed,
    )
}

/**
 * The when is exhaustive, so a new RepeatMode value fails to compile until it is mapped.
 */
internal fun RepeatMode.toMprisLoopMode(): MprisLoopMode = when (this) {
    RepeatMode.OFF -> MprisLoopMode.NONE
    RepeatMode.ALL -> MprisLoopMode.PLAYLIST
    RepeatMode.ONE -> MprisLoopMode.TRACK
}

/**
 * Accepts either the raw track id or its D-Bus object path form.
 */
fun matchesTrackPath(path: String, trackId: String): Boolean =
    path == trackId || path == DBusObjectPath.trackPath(trackId)

/**
 * The bare coverArtId keys the plain cover entry and the "square:" prefix keys the square
 * variant, so the two never collide.
 */
fun coverArtCacheKey(coverArtId: String, square: Boolean): String =
    if (square) "square:$coverArtId" else coverArtId

/**
 * Calls producer up to delays.size + 1 times and returns the first non-null result, treating a
 * thrown exception like null. With three delays it makes four attempts, waiting 2s, 5s and 10s
 * between them and not after the last.
 */
suspend fun <T : Any> firstNonNullAsync(
    delays: List<Long>,
    delayProvider: suspend (Long) -> Unit = { delay(it) },
    producer: suspend () -> T?,
): T? {
    repeat(delays.size + 1) { attempt ->
        val value = try {
            producer()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            null
        }
        if (value != null) return value
        if (attempt < delays.size) delayProvider(delays[attempt])
    }
    return null
}

/**
 * A relative path is made absolute against the working directory before conversion.
 */
fun File.toFileUri(): String = toPath().toAbsolutePath().toUri().toString()
