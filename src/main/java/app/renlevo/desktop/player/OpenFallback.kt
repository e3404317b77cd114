/*
 * Runs once after a track fails to open, and either retries it from a fallback URL or skips it.
 * The cache check and the fallback lookup run without the controller lock. The result is applied
 * under that lock, and only if the same track and start position are still current.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.Analytics
import app.renlevo.android.model.StreamUrlRewriter
import app.renlevo.android.model.StreamUrls
import app.renlevo.android.model.Track

internal class OpenFallback(
    private val url: String?,
    private val controller: PlayerController,
    private val resolve: suspend (Track, String?) -> String?,
    private val track: Track,
    private val startMs: Long,
    private val listener: PlayerController.PlayerListener,
) {
    suspend fun runSuspend() {
        // Only HTTP URLs are checked. A null or non-HTTP url leaves transcode null, so it counts
        // as not cached.
        val transcode = url?.takeIf { StreamUrls.isHttpUrl(it) }

        // A failing check counts as cached; when cached, no fallback URL is looked up.
        val transcodeCached =
            transcode?.let { runCatching { controller.cacheChecker(it) }.getOrDefault(true) } ?: false
        // The else branch covers the whole elvis chain. A throwing resolve falls through to the
        // rewritten url, and a null url gives a null fallback.
        val fallbackAlt =
            if (transcodeCached) null else runCatching { resolve(track, url) }.getOrNull()
                ?: url?.let { StreamUrlRewriter.rewriteStreamUrl(it) }

        synchronized(controller) {
            // Drop the result if another track or start has taken over meanwhile.
            if (controller.playlist.currentTrack?.id != track.id ||
                controller.startPositionMs != startMs
            ) {
                return
            }
            if (fallbackAlt == null) {
                // currentTrackId is cleared only when a cached HTTP source failed. In every
                // null-fallback case the track is then skipped.
                if (transcode != null && transcodeCached) {
                    controller.currentTrackId = null
                }
                listener.skipTrack(track)
                return
            }

            System.err.println(
                "RenleVo: \"${track.title}\" could not be opened, " +
                    "asking once for it as mp3 320"
            )
            controller.currentTrackUrl = fallbackAlt
            // Both are zeroed so the retry starts from the beginning, matching the 0L passed to
            // startTrack.
            controller.startTimestamp = 0L
            controller.seekTarget = 0L
            Analytics.logTrack("openFailureTranscode", track.id)
            controller.startTrack(fallbackAlt, 0L)
            controller.resetPlayback()
        }
    }
}
