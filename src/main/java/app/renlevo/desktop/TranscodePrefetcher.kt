/*
 * Downloads a server-transcoded stream into the cache's "transcode-prefetch" directory and returns
 * the file URI string, or null on any failure without logging. Before each download it deletes
 * every file in that directory, with no held-file exception, so at most one completed prefetch
 * remains. The request uses a derived HTTP client with a whole-call timeout of 60 seconds. A copy
 * whose byte count fails FormatSupport.matchesSize against the declared length is deleted.
 */
package app.renlevo.desktop

import app.renlevo.android.model.FormatSupport
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.AppDirectories
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Prefetches a track's server-transcoded stream into its own cache directory,
 * kept apart from the shadow directory that [ShadowDownloader.runSuspend] clears.
 */
class TranscodePrefetcher {
    suspend fun runSuspend(viewModel: DesktopViewModel, track: Track, url: String, scope: CoroutineScope): String? {
        val cacheDir = AppDirectories.cacheDir().resolve("transcode-prefetch")
        runCatching { Files.createDirectories(cacheDir) }

        // Remove every earlier prefetched file before downloading the new one
        runCatching {
            Files.list(cacheDir).use { stream ->
                stream.forEach { deleteQuietly(it) }
            }
        }

        // The extension comes from the URL through FormatSupport.getTargetFormat, not from the
        // track's own suffix.
        val target = cacheDir.resolve("${track.id}.${FormatSupport.getTargetFormat(url)}")

        return runCatching {
            val req = Request.Builder().url(url).build()
            // newBuilder makes a client that shares the original's connection pool and dispatcher;
            // the timeout applies only to this call, and the shared client is left unchanged.
            viewModel.httpClient.newBuilder()
                .callTimeout(TRANSCODE_PREFETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
                .newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body ?: return@use null
                    val expected = body.contentLength()
                    // copyTo returns the number of bytes written, which is compared with the
                    // declared length below.
                    val copied = body.byteStream().use { inp ->
                        Files.newOutputStream(target).use { out -> inp.copyTo(out) }
                    }
                    if (!FormatSupport.matchesSize(copied, expected)) {
                        runCatching { Files.deleteIfExists(target) }
                        return@use null
                    }
                    target.toUri().toString()
                }
        }.getOrNull()
    }

    companion object {
        /**
         * Whole-call timeout for a transcoded prefetch download.
         */
        private const val TRANSCODE_PREFETCH_TIMEOUT_MS = 60_000L
    }

    private fun deleteQuietly(pathVal: Path) {
        // Each error is swallowed, so the clean-up loop continues past files that cannot be
        // deleted.
        runCatching { Files.deleteIfExists(pathVal) }
    }
}
