/*
 * Downloads a track's audio from a URL into the cache's "shadow" directory and returns the saved
 * file's URI string, or null when the download is skipped or fails. Each call first empties that
 * directory, but keeps the file whose URI matches the player's held tail source, so a crossfade
 * that is still playing keeps its file. The file is named by track id plus an extension taken from
 * the track's suffix or content type. A copy whose byte count fails FormatSupport.matchesSize
 * against the declared body length is deleted and yields null.
 */
package app.renlevo.desktop

import app.renlevo.android.api.Blocking
import app.renlevo.android.model.Track
import app.renlevo.android.model.AudioFileExtensions
import app.renlevo.android.model.FormatSupport
import app.renlevo.desktop.data.AppDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Request
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Downloads a shadow copy of a track into the cache. Clears out all earlier shadow files first.
 */
class ShadowDownloader {
    suspend fun runSuspend(viewModel: DesktopViewModel, track: Track, url: String, scope: CoroutineScope): String? {
        if (Blocking.isBlocked()) {
            System.err.println("[SHADOW_SKIPPED] Offline Mode - no shadow, so no crossfade for this track")
            return null
        }
        val dir = AppDirectories.cacheDir().resolve("shadow")
        // A failure here is ignored; the listing and the write below then fail inside their own
        // runCatching, so the call ends with null.
        runCatching { Files.createDirectories(dir) }

        // Remove every file already in the shadow directory
        runCatching {
            // Files.list keeps a directory handle open, so use closes the stream; the held source
            // is compared in the same toUri().toString() form that this method returns.
            Files.list(dir).use { stream ->
                // The file a crossfade deck still plays the tail of is held (PlayerController.holdTailSource).
                stream.filter { it.toUri().toString() != viewModel.player.heldTailSource }.forEach { deleteQuietly(it) }
            }
        }

        val ext = AudioFileExtensions.resolveExtension(track.suffix?.trim(), contentType = track.contentType)
        // For example, track id 42 with extension mp3 gives shadow/42.mp3.
        val outFile = dir.resolve("${track.id}.$ext")

        return runCatching {
            val req = Request.Builder()
                .url(url)
                .build()
            // execute blocks the calling thread; use closes the response on every return path,
            // including the early nulls.
            viewModel.httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    System.err.println("[SHADOW_FAILED] HTTP ${resp.code}")
                    return@use null
                }
                val body = resp.body ?: run {
                    System.err.println("[SHADOW_FAILED] no HTTP response body")
                    return@use null
                }
                // OkHttp reports -1 here when the server sends no length.
                val expected = body.contentLength()
                val copied = body.byteStream().use { inp ->
                    Files.newOutputStream(outFile).use { out -> inp.copyTo(out) }
                }
                if (!FormatSupport.matchesSize(copied, expected)) {
                    // The partial file is removed so that no truncated copy is left in the cache.
                    runCatching { Files.deleteIfExists(outFile) }
                    System.err.println("[SHADOW_FAILED] truncated: $copied of $expected bytes")
                    return@use null
                }
                outFile.toUri().toString()
            }
        }.getOrElse {
            // Stay quiet on cancellation; only real failures are logged
            if (it !is CancellationException && scope.coroutineContext[Job]?.isCancelled != true) {
                System.err.println("[SHADOW_FAILED] ${it.message ?: it.javaClass.simpleName}")
            }
            null
        }
    }

    private fun deleteQuietly(pathVal: Path) {
        // Each error is swallowed, so one file that cannot be deleted does not stop the rest of
        // the clean-up.
        runCatching { Files.deleteIfExists(pathVal) }
    }
}
